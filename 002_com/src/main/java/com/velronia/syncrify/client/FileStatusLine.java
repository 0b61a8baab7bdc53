/*
 * Reads a pipe-separated line whose first field is a key and passes the rest to the inherited
 * parser for date, size and path.
 */
package com.velronia.syncrify.client;

import errors.SyncException;
import util.Tokenizer;

public final class FileStatusLine extends FileStatus {

	private String key;
	
	public FileStatusLine(String line) throws SyncException {
		Tokenizer tok = new Tokenizer(line, "|");
		if (tok.getTokenCount() < 4 )
			throw new SyncException("Invalid file status line encountered. " + line);
		key = tok.getToken(0);
		parseLine(tok.getTextAfter(0));
	}

	public final String getKey() {
		return key;
	}
}
