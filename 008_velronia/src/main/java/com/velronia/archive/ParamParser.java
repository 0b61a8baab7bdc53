package com.velronia.archive;
import com.velronia.commons.util.FileNameFilter;

/**
 * This class is used to parse parameter lists. Each parameter typically contains one or more file
 * names and wildcards separated by a pipe (|) sign. Patterns beginning with ^ are rejected.
 */
public final class ParamParser
{

	/**
	 * Parses the argument parameter list and returns an appropriate extension filter. If none of the
	 * patterns are accepted ones, then the filter will accept all files.
	 * 
	 * @param parameter Parameter listing the file types to accept. Rejected file types are also
	 *          added to the same parameter but (rejected) patterns begin with a ^. Patterns ending
	 *          with / (or \) are folder patterns. The following are valid parameters:
	 *          <ul>
	 *          <li>*: Accept all files
	 *          <li>*.txt|*.log: Accept all files ending with .txt or .log
	 *          <li>^*.txt|^*.dbf: Reject files ending with .txt and .dbf
	 *          </ul>
	 * @param sourceType 1 keeps only file patterns, 2 keeps only folder patterns; other values keep
	 *          all patterns. Types 1 and 3 also accept directories.
	 * @return Parsed ExtensionFilter
	 */
	public final FileNameFilter parseParams(String parameter, int sourceType)
	{
		// The first pass trims each pattern and rewrites a trailing backslash as a slash, so
		// "logs\" becomes "logs/".
		TokenList tl = new TokenList(parameter, "|");
		StringBuffer preScan = new StringBuffer();
		String token;
		for (int i = 0; i < tl.size(); i++)
		{
			token = tl.getValue(i).trim();
			// A trailing backslash marks a folder pattern; normalize it to a slash.
			if (token.endsWith("\\"))
			{
				preScan.append(token.substring(0, token.length() - 1)).append('/');
			} else
			{
				preScan.append(token);
			}

			if (i < tl.size() - 1)
			{
				preScan.append("|"); // Add the separator back
			}
		}

		parameter = preScan.toString();
		if (sourceType == 1) // Removing the lines ending with "/"
		{
			// The filter is applied after normalization, so backslash folder patterns are also
			// removed.
			parameter = ParamParser.extractFilePatterns(parameter);
		} else if (sourceType == 2) // Removing values that do not end with
			// "/"
		{
			parameter = ParamParser.extractDirectoryPatterns(parameter);
		}

		// Create the template file extension filter
		FileNameFilter aFilter = new FileNameFilter();
		// Patterns are converted to regular expressions before they are added.
		aFilter.setRegex(true); // Patterns are converted to regular expressions

		aFilter.setFileType(sourceType); // One of the source types described above
		if (sourceType == 1 || sourceType == 3)
		{
			aFilter.setIncludeDirectories(true);
		}

		tl = new TokenList(parameter, "|");
		boolean acceptedFound = false; // Flag set upon seeing a file type to accept
		for (int i = 0; i < tl.size(); i++)
		{
			token = tl.getValue(i).trim();
			// A leading ^ marks a pattern to reject; only the ^ itself is removed before
			// conversion.
			if (token.startsWith("^")) // Accept all but this extension
			{
				token = token.substring(1);
				token = FileNameFilter.wildcardToRegex(token);
				aFilter.addExclude(token);
			} else
			{
				token = FileNameFilter.wildcardToRegex(token);
				aFilter.addInclude(token);
				acceptedFound = true;
			}
		}

		// If no accepted extensions are found then add "all" to the accept extensions list.
		if (!acceptedFound)
		{
			aFilter.addInclude(FileNameFilter.wildcardToRegex("*"));
		}
		return aFilter;
	}

	/**
	 * Scans the passed in "parameter" and returns all patterns ending with /, without the
	 * trailing /.
	 * 
	 * @param parameter Parameter to parse.
	 * @return Directory patterns in the list ending with /, separated with |.
	 */
	private static String extractDirectoryPatterns(String parameter)
	{
		if (parameter == null)
		{
			return "";
		}

		StringBuffer reducedParam = new StringBuffer(parameter.length());
		TokenList tokens = new TokenList(parameter, "|");
		for (int i = 0; i < tokens.size(); i++)
		{
			String token = tokens.getValue(i).trim();
			if (token.endsWith("/"))
			{
				if (reducedParam.length() > 0)
				{
					reducedParam.append("|");
				}
				// Only folder patterns are kept, each with its trailing slash removed, so
				// "a/|b.txt|c/" becomes "a|c".
				reducedParam.append(token.substring(0, token.length() - 1)); // Remove last /
			}
		}
		return reducedParam.toString();
	}

	/**
	 * Scans the passed in "parameter" and removes all patterns ending with /.
	 * 
	 * @param parameter Parameter to parse.
	 * @return File patterns in the list not ending with /, separated with |.
	 */
	private static String extractFilePatterns(String parameter)
	{
		if (parameter == null)
		{
			return "";
		}

		StringBuffer reducedParam = new StringBuffer(parameter.length());
		TokenList tokens = new TokenList(parameter, "|");
		for (int i = 0; i < tokens.size(); i++)
		{
			String token = tokens.getValue(i).trim();
			if (!token.endsWith("/"))
			{
				if (reducedParam.length() > 0)
				{
					reducedParam.append("|");
				}
				// Only file patterns are kept, so "a/|b.txt" becomes "b.txt".
				reducedParam.append(token);
			}
		}
		return reducedParam.toString();
	}

}
