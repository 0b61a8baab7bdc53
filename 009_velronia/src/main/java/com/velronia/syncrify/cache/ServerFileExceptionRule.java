package com.velronia.syncrify.cache;

import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.TokenList;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;

final class ServerFileExceptionRule {	
	
	// Rule modes
	final static int MODE_UDF 		= 0;
	final static int MODE_SIZE 	= 1;
	final static int MODE_NAME 		= 2;
	
	// Comparison operators
	final static int OP_UDF 		= 0;
	final static int OP_LESS_THAN 	= 1;
	final static int OP_EQUALS 		= 2;
	final static int OP_GREATER_THAN = 3;
	
	int mode = MODE_UDF;
	String value;
	int operator = OP_UDF;
	long sizeValue = -1;
	
	/**
	 * Returns false if the file or size is excluded by the rule, true otherwise
	 */
	boolean matches( File file, long size){
		if( this.mode == this.MODE_SIZE){
			
			// The size limit is parsed on first use and cached; -1 marks "not parsed yet".
			if( sizeValue == -1){
				sizeValue = GenericUtils.parseDiskSize( value);
			}
			
			// Comparing file's size to the rule
			if( operator == OP_GREATER_THAN && size > sizeValue)
				return false;
			if( operator == OP_LESS_THAN && size < sizeValue)
				return false;
			if( operator == OP_EQUALS && size == sizeValue)
				return false;
		}
		
		// Name rules currently never reject a file; the comparison has no effect.
		if( this.mode == MODE_NAME && file != null){
			if( file.getAbsolutePath().equalsIgnoreCase( value))
				;
		}
		return true;
		
	}

	/**
	 * Parses the provided line into this rule
	 * @return true if the line was parsed successfully, false otherwise
	 */
	boolean parse( String line) {
		if( line == null)
			return false;
		
		TokenList tl = new TokenList( line, " ");
		if( tl.size() < 2)
			return false;
		
		if( tl.getToken( 0).equalsIgnoreCase( "name")){
			mode = MODE_NAME;
		}else if( tl.getToken( 0).equalsIgnoreCase( "size")){
			mode = MODE_SIZE;
		}else{
			LoggingFW.log( LoggingFW.WARN, this, "Unable to parse a line from ServerFileException.txt. " + line + ", must start with either NAME or SIZE.");
			return false;
		}

		// parse for the operator - >, < etc
		if( tl.getToken( 1).equals( ">"))
			operator = OP_GREATER_THAN;
		else if( tl.getToken( 1).equals( "<"))
			operator = OP_LESS_THAN;
		else if( tl.getToken( 1).equals( "="))
			operator = OP_EQUALS;
		else {
			LoggingFW.log( LoggingFW.WARN, this, "Unable to parse a line from ServerFileException.txt. " + line + ", operand must be >, < or =");
			return false;
		}
			
		// Parse for the value
		String value = tl.joinFrom( 1);
		if( value == null || value.trim().length() == 0){
			LoggingFW.log( LoggingFW.WARN, this, "Unable to parse a line from ServerFileException.txt. " + line + ", value part is blank");
			return false;
		}else
			this.value = value;
		
		return true;
	}

}
