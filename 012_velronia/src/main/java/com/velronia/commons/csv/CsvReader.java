package com.velronia.commons.csv;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.Reader;

/**
 * Reads a CSV source and parses its records into tokens.
 */
public final class CsvReader implements Closeable {

    private BufferedReader reader;
    private boolean hasMoreLines = true;
    private CsvLineParser parser;
    private int skipLines;
    private boolean skipped;
	
	/**
	 * Constructs CSVReader using a comma for the separator, a double quote for quoting and
	 * '*' for escaping. The supplied characters are ignored.
	 * 
	 * @param reader
	 *            the reader to an underlying CSV source.
	 */
    public CsvReader(Reader reader, char separator, char quote, char escape) {
    	this(reader, ',', '"', '*', 0, false);
    }//CSVReader

	/**
	 * Constructs CSVReader with the supplied separator, quote and escape characters.
	 * 
	 * @param reader
	 *            the reader to an underlying CSV source.
	 */
    private CsvReader(Reader reader, char separator, char quote, char escape, int line, boolean strictQuotes) {
    	this(reader, separator, quote, escape, 0, false, true);
    }//CSVReader

    /**
	 * Constructs CSVReader with supplied separator and quote char. Allows setting the "strict quotes"
	 * flag; leading whitespace is always ignored.
	 * 
	 * @param reader
	 *            the reader to an underlying CSV source.
	 * @param separator
	 *            the delimiter to use for separating entries
	 * @param quote
	 *            the character to use for quoted elements
	 * @param escape
	 *            the character to use for escaping a separator or quote
	 * @param line
	 *            the line number to skip for start reading
	 * @param strictQuotes
	 *            sets if characters outside the quotes are ignored
	 * @param ignoreLeadingWhiteSpace
	 *            ignored
	 */
    private CsvReader(Reader reader, char separator, char quote, char escape, int line,
	    boolean strictQuotes, boolean ignoreLeadingWhiteSpace) {
	
		this.reader = new BufferedReader(reader);
		this.parser = new CsvLineParser(separator, quote, escape, strictQuotes, true);
		this.skipLines = line;
    }//CSVReader

    /**
     * Reads and parses the next record, which may span several lines
     * @return	the tokens of the record, or null when no more lines are available
     * @throws IOException
     */
    public final String[] readAll() throws IOException {
		
		String[] columns = null;
		do {
		    if (!skipped) {
				for (int i = 0; i < skipLines; i++) {
				    reader.readLine(); // skip
				}
				skipped = true;
		    }
		    String nextLine = reader.readLine();
		    if (nextLine == null) {
		    	hasMoreLines = false;
		    }	
		    nextLine = hasMoreLines ? nextLine : null;
	
		    if (!hasMoreLines) {
		    	break;
		    }
	
		    String[] parsedLine = parser.parseLine(nextLine);
		    if (parsedLine.length > 0) {
				if (columns == null) {
				    columns = parsedLine;
				} else {
				    final String[] t = new String[columns.length + parsedLine.length];
				    System.arraycopy(columns, 0, t, 0, columns.length);
				    System.arraycopy(parsedLine, 0, t, columns.length, parsedLine.length);
				    columns = t;
				}
		    }
		} while (parser.hasPendingLine());
		return columns;
    }// readAll

	/**
	 * Close the underlying reader.
	 * 
	 * @throws IOException if bad things occur
	 */
    @Override
    public final void close() throws IOException {
		reader.close();
    }
}//class CsvReader
