package com.velronia.logging;

import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.PatternLayout;

/**
 * <p>Replaces the $L reference in the pattern with the method name and line 
 * number from which the LoggingFW methods were called. This could help 
 * developers pinpoint the log output to the exact location in the 
 * application source code.</p>
 */
public final class CallerLocationLayout extends PatternLayout {

	public CallerLocationLayout(){
		super();
	}
	public CallerLocationLayout(String sPattern){
		super(sPattern);
	}
	
	/*
	 * Let the ancestor build the output, then put the caller location in place of $L.
	 */
	@Override
	public final String format(LoggingEvent event) {
		String s = super.format( event );
		
		// This is the pattern text the parent was built with, not the formatted line.
		String pattern = getConversionPattern();
		
		// If the pattern does not have reference for Location Info ($L), then do nothing.
		if (pattern.indexOf("$L") <= 0)
			return s;

		// In order to be able to identify the line number, we need to look up the calling stack.

		// So, Go up the call stack using StackTraceElement[] stTrace. Search for an entry that contains "LoggingFW".
		int nRef = -1;
	    Throwable rte = new Throwable();
	    rte.fillInStackTrace();
	    StackTraceElement[] stTrace = rte.getStackTrace();
        // Index 0 is the innermost frame. Scanning from the end finds the LoggingFW frame nearest
        // the outermost caller, so nRef + 1 is the frame that called into LoggingFW.
        for (int k = stTrace.length - 1; k >=0 ; k--){
        	if (stTrace[k].getClassName().equals("com.velronia.commons.util.logging.LoggingFW")){
        		nRef = k;
        		break;
        	}
        }

        // We are safe as long as we didn't hit theLoggingFW itself.
    	if (nRef > 0){
    		// The next one should be the caller, so we add (1) to the found index.
    		
    		StringBuffer sb = new StringBuffer(100);
    		sb.append(stTrace[nRef + 1].getMethodName()).append("(Line: ");
    		sb.append(stTrace[nRef + 1].getLineNumber()).append(")");		

    		// A $ sign in this string would upset the replaceFirst method call below.
    		if (sb.toString().indexOf("$") != -1)
    			return s;
    		
    		// replaceFirst reads "$" in the replacement as a group reference, hence the check
    		// above. Only the first $L is replaced.
    		s = s.replaceFirst("\\$L", sb.toString());
    	}
		return s;
	}
}
