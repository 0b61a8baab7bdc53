/*
 * Returns the last lineCount lines of a file that match a keyword, in file order and HTML-escaped,
 * joined with line separators, and also adds each one to the caller's list. Matches go into a
 * fixed ring buffer, so only the newest lineCount survive. Read failures come back as an ERROR
 * string, not an exception.
 */
package com.velronia.commons.util;

import com.velronia.ajaxfe.netutil.RegexUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.List;

public final class TailReader {
	
	private File file;
	
	public TailReader(String fileName){
		file = new File(fileName);
	}
	
	public final String tail(int lineCount, String keyword, boolean caseSensitive, List list){

		// Ring buffer holding the last matching lines
		String m[] = new String[lineCount];
		int head = 0;
		LineNumberReader ln = null;

		try {

			ln = new LineNumberReader(new BufferedReader(new FileReader(file)));
			String line = null;

			while ((line = ln.readLine()) != null) {

				boolean isMatch = true;
				// An empty keyword matches every line, and a null keyword throws here. The
				// matching follows caseSensitive.
				if (keyword.length() > 0){
					isMatch = RegexUtil.matches(line, keyword, caseSensitive);
				}

				if (isMatch){
					// head wraps to 0, so with lineCount 3 the fourth match overwrites m[0], the
					// oldest.
					if (head >= lineCount)
						head = 0;

					m[head] = line;		
					head++;
				}
			}
			for (int i=0; i<m.length; i++)
				m[i] = GenericUtils.escapeHtml(m[i]);

			StringBuffer buff = new StringBuffer(32000);

			// Once the buffer has wrapped, slots from head onward hold the oldest lines; before
			// that they are null and skipped.
			for (int i=head; i<lineCount; i++){
				if (m[i] != null){
					buff.append(m[i]).append(GenericUtils.LINE_SEPARATOR);
					list.add(m[i]);
				}
			}
			for (int i=0; i<head; i++){
				if (m[i] != null){
					buff.append(m[i]).append(GenericUtils.LINE_SEPARATOR);
					list.add(m[i]);
				}
			}

			return buff.toString();

		} catch (FileNotFoundException e1) {			
			return "ERROR: " + file.getAbsolutePath() + " not found";
		} catch (IOException e2) {
			return "ERROR: " + e2.getMessage();
		} finally {
			if (ln != null){
				try {
					ln.close();
				} catch (IOException e3) {
				}
			}
		}
	}
	

}
