package com.velronia.commons.util;

public final class FilterBuilder {

	// A trailing backslash in a filter is replaced by a forward slash before
	// the filters are converted to regular expressions.
	
	public final FileNameFilter buildFilter(String filter){
		// A search type of 3 is passed on, and the overload sets it as the file type.
		return buildFilter(filter, 3);
	}
	
	public final FileNameFilter buildFilter(String filters, int searchType){

		TokenList tokens = new TokenList(filters, "|");
		StringBuffer buff = new StringBuffer();
		
		for (int i=0; i<tokens.size(); i++){

			String filter = tokens.getToken(i).trim();
			// A trailing backslash becomes "/". For example, "logs\" turns into "logs/".
			if (filter.endsWith("\\")){
				buff.append(filter.substring(0, filter.length()-1)).append('/');
			} else 
				buff.append(filter);
			
			// The filters are joined back with "|" so they can be split again after the rewrite.
			if (i < tokens.size() - 1)
				buff.append("|");
		
		}
		
		String actualFilters = buff.toString();
		
		// Convert the filter in a regex filter. Entries starting with "^" are excludes.
		FileNameFilter filter = new FileNameFilter();
		filter.setRegex(true);
		filter.setFileType(searchType);
		filter.setIncludeDirectories(true);

		tokens = new TokenList(actualFilters, "|");

		int includeCount = 0;
		
		for (int i=0; i<tokens.size(); i++){
			String currentFilter = tokens.getToken(i).trim();
			// A leading "^" marks an exclude. The "^" is stripped before the wildcard is
			// converted.
			if (currentFilter.startsWith("^")){
				filter.addExclude(FileNameFilter.wildcardToRegex(currentFilter.substring(1)));
			} else {
				filter.addInclude(FileNameFilter.wildcardToRegex(currentFilter));
				includeCount++;
			}
		}
		
		// If there were no includes, assume all
		if (includeCount == 0)
			filter.addInclude(FileNameFilter.wildcardToRegex("*"));
		
		return filter;
	}
	
	
	
}
