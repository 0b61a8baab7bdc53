/*
 * PatternLayout that swaps the first "$L" in its output for the calling method's name and line,
 * taken from the current stack.
 */
package com.velronia.commons.util.logging;

import org.apache.log4j.spi.LoggingEvent;

public class VelroniaLayout extends org.apache.log4j.PatternLayout {
	
	public VelroniaLayout(String pattern){
		super(pattern);
	}
	
	public VelroniaLayout(){
		super();
	}
	
	public String format(LoggingEvent event){
		String s = super.format(event);
		String cp = getConversionPattern();
		int pos = -1;
		// The check is greater than zero, so a "$L" at the very start of the pattern is not
		// replaced.
		if( (pos = cp.indexOf("$L") )  > 0 ) {
			int pos1 = -1;
        	Throwable throwable = new Throwable();
        	throwable.fillInStackTrace();
        	StackTraceElement[] sta = throwable.getStackTrace();

			// Find the outermost LoggingFW frame; the caller is the next frame
			for( int i= sta.length-1; i>=0; i--){
        		if( sta[i].getClassName().equals("com.velronia.commons.util.logging.LoggingFW")){
        			pos1 = i;
        			break;
        		}
        	}
			if( pos1>0) {
				StringBuffer line = new StringBuffer(100);
				line.append( sta[pos1+1].getMethodName()).append("(Line: ");
				line.append( sta[pos1+1].getLineNumber()).append(")");
				if( line.toString().indexOf("$") == -1) return s.replaceFirst("\\$L", line.toString());
			}
		}
		return s;
	}
}
