package app.crypt;
import com.velronia.commons.util.FileNameFilter;

/**
 * Turns DOS-style wildcard lists into a regex FileNameFilter. A spec ending in '/' is a directory
 * filter, and a trailing backslash is rewritten to '/'.
 */
public final class FilterParser {
	static final class AnchorType{
		public static final int PREFIX = 1, SUFFIX = 2, BOTH = 3;
        @SuppressWarnings("unused")
		static final int[] VALUES = {PREFIX, SUFFIX, BOTH};
	}
	public FilterParser() { }

	/**
	 * @param DOS_wildcardFilters - these are the DOS wildcard characters, 
	 * using * and ? and | as the OR between items
	 * Note that it handles exceptions to the filters with the ^ character.
	 * It can be thought of like a 'NOT' in the include filter
	 * An example would be to include *.mxd but not pac*.mxd 
	 */
	public final FileNameFilter parse(String DOS_wildcardFilters) {
		// by default, both file and directory filters are anchored at both ends
		return parse(DOS_wildcardFilters, AnchorType.BOTH);
	}


	/**
	 * PREFIX keeps only the file specs, SUFFIX keeps only the directory specs, and BOTH keeps all
	 * of them. Example: "*.mxd|^pac*.mxd" includes *.mxd and excludes pac*.mxd, and the exclusion
	 * gets a leading word-boundary anchor.
	 */
	public final FileNameFilter parse(String DOS_wildcardFilters, int anchorType) {
		TokenList inputExtensionSpecs = new TokenList(DOS_wildcardFilters, "|");
		StringBuffer extensionSpecs = new StringBuffer(); 

		/*
		 * a trailing backward slash is turned into a forward slash
		 */
		for (int i=0; i < inputExtensionSpecs.count(); i++) {
			// Example: "bin\ | *.txt" becomes "bin/|*.txt".
			String oneExtensionSpec = inputExtensionSpecs.getToken(i).trim();
			if (oneExtensionSpec.endsWith("\\")) {
				oneExtensionSpec = oneExtensionSpec.substring(0, oneExtensionSpec.length() - 1);
				extensionSpecs.append(oneExtensionSpec).append('/');
			} else {
				extensionSpecs.append(oneExtensionSpec);
			}
			if (i < inputExtensionSpecs.count() - 1) {
				extensionSpecs.append("|");
			}
		}
	
		DOS_wildcardFilters = extensionSpecs.toString();
		if (anchorType == AnchorType.PREFIX) {
			DOS_wildcardFilters = removeDirectoryFilters(DOS_wildcardFilters);
		} else if (anchorType == AnchorType.SUFFIX) {
			
			DOS_wildcardFilters = collectDirectoryFilters(DOS_wildcardFilters);
		}

		FileNameFilter filter = new FileNameFilter();
		filter.setRegex(true);
		filter.setFileType(anchorType);
		
		// Only PREFIX and BOTH let directories through.
		if (anchorType == AnchorType.PREFIX || anchorType == AnchorType.BOTH) {
			filter.setIncludeDirectories(true);
		}


		/*
		 * tokenize and process the filters one by one
		 */
		String oneExtensionSpec;
		TokenList tok = new TokenList(DOS_wildcardFilters, "|"); 
		int acceptCount = 0;
		for (int i=0; i < tok.count(); i++) {

			oneExtensionSpec = tok.getToken(i).trim();

			if (oneExtensionSpec.startsWith("^")) {
				// exception clause encountered
				String oneRejectSpec = oneExtensionSpec.substring(1);
				oneRejectSpec = applyAnchors(oneRejectSpec, AnchorType.PREFIX);
				oneRejectSpec = FileNameFilter.wildcardToRegex(oneRejectSpec);
				filter.addExclude(oneRejectSpec);
			} else {
				// normal path
				oneExtensionSpec = FileNameFilter.wildcardToRegex(oneExtensionSpec);
				filter.addInclude(oneExtensionSpec);
				acceptCount++;
			}
		}
		
		// With no include spec, "*" is added, so a list of exclusions alone still lets every other
		// name pass.
		if (acceptCount == 0) {
			filter.addInclude(FileNameFilter.wildcardToRegex("*"));
		}
		
		return filter;
	}


	/**
	 * @param anchorType - see AnchorType constants defined in this class
	 */
	private static String applyAnchors(String oneFilter, int anchorType) {
		if (oneFilter == null) return null;

		// check leading anchor
		if ((anchorType == AnchorType.PREFIX) || (anchorType == AnchorType.BOTH)) { 
			if (!oneFilter.startsWith("*") &&
				!oneFilter.startsWith(".") && 
				!oneFilter.startsWith("~") && 
				!oneFilter.startsWith("\\$")) {
				
				oneFilter = "\\b" + oneFilter;
			}
		}
		
		// check end anchor
		if ((anchorType == AnchorType.SUFFIX) || (anchorType == AnchorType.BOTH)) {
			if (!oneFilter.endsWith("*")) {
				oneFilter += "\\b";
			}
		}
		return oneFilter;
	}


	/**
	 * Keeps only the specs ending in '/', strips the slash and anchors the end. Example:
	 * "bin/|*.txt" gives "bin\b".
	 */
	private String collectDirectoryFilters(String dosDirFilters) {
		if (dosDirFilters == null) return "";
		StringBuffer useThese = new StringBuffer(dosDirFilters.length());
		TokenList tok = new TokenList(dosDirFilters, "|");
		String oneToken;
		String oneSpec;

		for (int i=0; i < tok.count(); ++i) {
			oneToken = tok.getToken(i).trim();
			if (oneToken.endsWith("/")) {
				if (useThese.length() > 0) {
					// OR separator
					useThese.append("|");
				}
				
				oneSpec = oneToken.substring(0, oneToken.length() - 1);
				oneSpec = applyAnchors(oneSpec, AnchorType.SUFFIX);
				useThese.append(oneSpec);
			}
		}

		return useThese.toString();
	}


	/**
	 * Example: "bin/|*.txt" gives "*.txt".
	 */
	private static String removeDirectoryFilters(String DOS_wildcardFilters) {
		if (DOS_wildcardFilters == null) return "";
		StringBuffer useThese = new StringBuffer(DOS_wildcardFilters.length());
		TokenList tok = new TokenList(DOS_wildcardFilters, "|");
		String oneToken;

		for (int i=0; i < tok.count(); ++i) {
			oneToken = tok.getToken(i).trim();
			if (!oneToken.endsWith("/")) {
				// keep the file filters, drop the directory filters
				if (useThese.length() > 0) {
					// OR separator
					useThese.append("|");
				}
				useThese.append(oneToken);
			}
		}

		return useThese.toString();

	}


}
