/*
 * Reads CSV text one record per readAll call: it pulls physical lines from a buffered reader,
 * parses each with CsvLineParser and joins the resulting fields into one array. While the parser
 * reports a pending line, as for a quoted field broken across lines, further lines are read into
 * the same record. All constructors lead to the seven-argument one, which wraps the reader and
 * configures the parser; the public one skips no leading lines.
 */
package com.velronia.commons.c;

import com.velronia.commons.csv.CsvLineParser;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.Reader;

public final class CsvReader implements Closeable {
  private CsvLineParser parser;

  private BufferedReader reader;

  private boolean open = true;

  private boolean skipped;

  private int skipLines;

  public CsvReader(final Reader in, final char separator, final char quotechar, final char escape) {
    this(in, separator, quotechar, escape, 0, false);
  }

  private CsvReader(Reader reader, char separator, char quote, char escape, int line,
      boolean strictQuote) {
    this(reader, separator, quote, escape, 0, false, true);
  }

  private CsvReader(Reader reader, final char separator, final char quote, final char escape,
      final int line, final boolean strictQuote, final boolean ignoreLeadingWhiteSpace) {
    this.reader = new BufferedReader(reader);
    parser = new CsvLineParser(separator, quote, escape, strictQuote, ignoreLeadingWhiteSpace);
    skipLines = line;
  }

  public String[] readAll() throws IOException {
    String[] readLine = null;
    String[] allElements = null;
    do {
      readLine = null;
      String nextLine = null;
      // Leading lines are skipped once per reader, before the first record.
      if (skipped == false) {
        for (int i = 0; i < skipLines; i++) {
          reader.readLine();
        }
        skipped = true;
      }
      if ((nextLine = reader.readLine()) == null) {
        open = false;
      }
      final String currentLine = open ? nextLine : null;
      // At end of input the fields gathered so far are returned, which is null when nothing was
      // read for this record.
      if (open == false) {
        return allElements;
      }
      if ((readLine = parser.parseLine(currentLine)).length > 0) {
        if (allElements == null) {
          allElements = readLine;
        } else {
          // Fields from a continuation line are appended, e.g. two fields then three give an array
          // of five.
          final String[] temp = new String[allElements.length + readLine.length];
          System.arraycopy(allElements, 0, temp, 0, allElements.length);
          System.arraycopy(readLine, 0, temp, allElements.length, readLine.length);
          allElements = temp;
        }
      }
    } while (parser.hasPendingLine());
    return allElements;
  }

  public void close() throws IOException {
    reader.close();
  }
}
