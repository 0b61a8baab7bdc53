package com.velronia.tracing;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * <p>Walks up the stack trace when created with trace level 1. 
 * The captured text is not kept.</p> 
 */
final class StackTraceDumper {
	
	StackTraceDumper(PerfMonitor perfMonitor, int nTraceLevel){
		// This constructor always passes trace level 2, so it never captures a stack trace,
		// whatever nTraceLevel is.
		this(perfMonitor, 2, null);
	}
	StackTraceDumper(final PerfMonitor perfMonitor, int nTraceLevel, String stackContentsAsString){
		
		// Only trace level 1 walks the stack. The text built below is discarded right away.
		final boolean bTrace = nTraceLevel == 1;
		if (bTrace){
			System.currentTimeMillis();
			// Create a Throwable and capture current stack trace
	     	final Throwable rte = new Throwable();
	     	rte.fillInStackTrace();

	     	final StringWriter sw = new StringWriter();
	     	rte.printStackTrace( new PrintWriter(sw) );
	     	sw.toString();
		}
	}

}
