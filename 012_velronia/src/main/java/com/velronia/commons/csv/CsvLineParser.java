package com.velronia.commons.csv;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses a line of a CSV file into tokens.
 */
public final class CsvLineParser {

    /**
     * Required field delimiter; it must not be '\0' and must differ from quote and escape.
     */
    private final char separator;

    /**
     * Quote character; '\0' turns quoting off because it never matches in isMatchingChar.
     */
    private final char quote;

    private final char escape;

    /**
     * When true, characters outside quotes are dropped (see the final branch of parseLine).
     */
    private final boolean strictQuotes;

    /** Is the parser currently inside a field */
    private boolean inField = false;

    private final boolean ignoreLeadingWhiteSpace;

    /** Keeps a buffer of a line that needs further processing */
    private String pendingLine;

	/**
	 * Constructs CSVParser using a comma for the separator.
	 */
    public CsvLineParser() {
    	// Every default path ends with comma, double quote, backslash, non-strict quotes and
    	// leading whitespace ignored.
    	this(',', '"', '\\');
    }//CSVParser
    
	/**
	 * Constructs CSVParser using the default separator, quote and escape characters. The supplied
	 * characters are ignored.
	 * 
	 * @param separator
	 *            ignored
	 * @param quote
	 *            ignored
	 * @param escape
	 *            ignored
	 */
    private CsvLineParser(final char separator, final char quote, final char escape) {
    	this(',', '"', '\\', false);
    }//CSVParser
    
	/**
	 * Constructs CSVParser with supplied separator, quote and escape char. Strict quotes are
	 * disabled and leading whitespace is ignored.
	 * 
	 * @param separator
	 *            the delimiter to use for separating entries
	 * @param quote
	 *            the character to use for quoted elements
	 * @param escape
	 *            the character to use for escaping a separator or quote
	 * @param strictQuotes
	 *            ignored
	 */
    private CsvLineParser(final char separator, final char quote, final char escape,
	    final boolean strictQuotes) {
    	this(separator, quote, escape, false, true);
    }//CSVParser
    

	/**
	 * Constructs CSVParser with supplied separator and quote char. Allows setting the "strict quotes" and
	 * "ignore leading whitespace" flags
	 * 
	 * @param separator
	 *            the delimiter to use for separating entries
	 * @param quote
	 *            the character to use for quoted elements
	 * @param escape
	 *            the character to use for escaping a separator or quote
	 * @param strictQuotes
	 *            if true, characters outside the quotes are ignored
	 * @param ignoreLeadingWhiteSpace
	 *            if true, white space in front of a quote in a field is ignored
	 */
    public CsvLineParser(final char separator, final char quote, final char escape,
	    final boolean strictQuotes, final boolean ignoreLeadingWhiteSpace) {
		
		// A '\0' quote or escape never counts as a clash, so both may be '\0' at once.
		if ((CsvLineParser.isMatchingChar(separator, quote))
			|| (CsvLineParser.isMatchingChar(separator, escape))
			|| (CsvLineParser.isMatchingChar(quote, escape))) {
	
		    throw new UnsupportedOperationException("The separator, quote, and escape characters must be different!");
		}
		
		if (separator == '\0') {
		    throw new UnsupportedOperationException("The separator character must be defined!");
		}
	
		this.separator = separator;
		this.quote = quote;
		this.escape = escape;
		this.strictQuotes = strictQuotes;
		this.ignoreLeadingWhiteSpace = ignoreLeadingWhiteSpace;
    }

	/**
	 * Determines if two characters match. A character matches if the two characters are non-null
	 * and are equal.
	 * 
	 * @param char1 first character to examine
	 * @param char2 second character to examine
	 * @return true if char1 is NOT null AND char1 == char2, otherwise false
	 */
    private static boolean isMatchingChar(final char char1, final char char2) {
    	// '\0' on the left never matches, which is what lets unset quote and escape coincide.
    	return ( (char1 != '\0') && (char1 == char2) );
    }//isMatchingChar

    /**
     * Is there a partial line pending for parsing?
     * @return	true or false
     */
    public final boolean hasPendingLine() {
    	return pendingLine != null;
    }//hasPendingLine
    
	/**
	 * Parses an incoming String and returns an array of elements.
	 * 
	 * @param nextOriginalLine
	 *            the string to parse
	 * @return the comma-tokenized list of elements, or null if nextOriginalLine is null and
	 *            no partial line is pending
	 */
    public final String[] parseLine(final String nextOriginalLine) {
		
		//  Is there a trailing pending line?
		if (nextOriginalLine == null) {
			// A null line flushes an unterminated quoted field as one token, including the "\n"
			// added when it was buffered.
			if (pendingLine != null) {
				final String s = pendingLine;
			    pendingLine = null;
			    return new String[] {s};
			} else {
			    return null;
			}
		}//if 

		final List tokensOnThisLine = new ArrayList();
		StringBuilder sb = new StringBuilder(128);
		boolean inQuotes = false;
		// Continuing a quoted field split across lines: earlier tokens of that line were already
		// returned, so this call only completes the open one.
		if (pendingLine != null) {
			sb.append(pendingLine);
		    pendingLine = null;
		    inQuotes = true;
		}
		for (int i = 0; i < nextOriginalLine.length(); i++) {
	
		    final char c = nextOriginalLine.charAt(i);
		    // An escape is consumed only before a quote or another escape inside a quoted or
		    // started field; otherwise it is dropped. For example, a\b gives ab.
		    if (c == this.escape) {
		    	if ((inQuotes || this.inField) && (nextOriginalLine.length() > (i + 1))
		    			//  Look-ahead to see if the escape char is escaping a quote or escape char
			    		&& ((nextOriginalLine.charAt(i + 1) == this.quote)
			    			|| (nextOriginalLine.charAt(i + 1) == this.escape))) {
		    		sb.append(nextOriginalLine.charAt(i + 1));
			    	i++;
			    }
		    } else if (c == this.quote) {
			    // Doubled quote inside a field gives one literal quote: "a""b" gives a"b.
			    if ((inQuotes || this.inField) && (nextOriginalLine.length() > (i + 1))
			    		//  Look-ahead to see if the quote is followed by a quote. This is a case where
			    		//  a sequence of two quotes is to be replaced by its contents.
			    		&& (nextOriginalLine.charAt(i + 1) == this.quote)) {
		
			    	sb.append(nextOriginalLine.charAt(i + 1));
			    	i++;
			    } else {
			    	// A quote in mid-field (not next to a separator, not at the end, index above
			    	// 2) is kept as text: abc"d gives abc"d.
			    	if ( (!strictQuotes) && (i > 2)
								//  A column contained text followed by a 2nd quote character
			    			&& (nextOriginalLine.charAt(i - 1) != this.separator)
			    			//  Data contained a quote followed by a separator
			    			&& (nextOriginalLine.length() > (i + 1))
			    			&& (nextOriginalLine.charAt(i + 1) != this.separator)
					) {
						// Whitespace collected before an opening quote is discarded instead of
						// kept.
						if (this.ignoreLeadingWhiteSpace 
								//  Blank column followed by a quote
								&& (sb.length() > 0)
								&& isBlank(sb)
						) {
						    sb.setLength(0); //  Reset buffer
						} else {
						    sb.append(c); //  Save the quote in the buffer
						}
					}
					// Every quote that is not part of a doubled pair toggles quoting, whether or
					// not it was kept as text.
					inQuotes = !inQuotes;
		    }
			    // inField is object state: it survives between calls and only a separator resets
			    // it.
			    this.inField = !this.inField;
		} else if ((c == this.separator) && (!inQuotes)) {
		    tokensOnThisLine.add(sb.toString());
		    sb.setLength(0); // start work on next token
		    this.inField = false;
		} else {
			// In strict mode characters outside quotes are skipped.
			if ( (!this.strictQuotes) || inQuotes ) {
			    sb.append(c);
			    this.inField = true;
			}
		}
		}//for

		// line is done - check status
		if (inQuotes) {
		    // Open quote at end of line: the partial field waits for the next call, and
		    // hasPendingLine turns true.
		    sb.append("\n");
		    pendingLine = sb.toString();
		    sb = null; // this partial line will be combined with the next one
		}
	
		// token not delimited by an ending comma
		if (sb != null) {
		    tokensOnThisLine.add(sb.toString());
		}
	
		return (String[])tokensOnThisLine.toArray(new String[tokensOnThisLine.size()]);
    }//parseLine

    /**
     * Is the input string blank
     * @param s string to inspect
     * @return true or false
     */
    private static boolean isBlank(final CharSequence s) {
    	for (int i = 0; i < s.length(); i++) {
	    final char ch = s.charAt(i);
	    if (!Character.isWhitespace(ch)) {
	    	return false;
	    }
	}
	return true;
    }//isBlank
    
}//class CsvLineParser
