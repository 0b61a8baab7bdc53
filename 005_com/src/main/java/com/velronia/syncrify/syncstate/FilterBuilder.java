/*
 * Builds a WildcardFilenameFilter from a "|"-separated list of wildcard patterns, each converted
 * to a regex; a leading ^ marks a pattern as an exclusion.
 */
package com.velronia.syncrify.syncstate;

import util.Tokenizer;
import com.velronia.crypto.WildcardFilenameFilter;

public final class FilterBuilder {

	public static WildcardFilenameFilter parseFilter(String filter){
		WildcardFilenameFilter multiFilter = new WildcardFilenameFilter();
		multiFilter.enableRegex(true);
		multiFilter.setMode(3);
		
		Tokenizer ftoker = new Tokenizer(filter, "|");

		int inclusions = 0;
		for(int i=0;i < ftoker.countTokens(); i++){
			String pattern = ftoker.getToken(i);

			if(pattern.startsWith("^")){
				multiFilter.addExclude(WildcardFilenameFilter.convertWildcardToRegex(pattern.substring(1)));
			}else{
				multiFilter.addInclude(WildcardFilenameFilter.convertWildcardToRegex(pattern));
				inclusions++;
			}
		}

		// For example "^*.tmp" yields only an exclusion, so a "*" inclusion is added alongside it.
		if(inclusions == 0){	// Then add default pattern inclusion
			multiFilter.addInclude(WildcardFilenameFilter.convertWildcardToRegex("*"));
		}
		return multiFilter;
	}

}
