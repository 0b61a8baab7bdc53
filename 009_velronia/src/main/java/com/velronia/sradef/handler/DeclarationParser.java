package com.velronia.sradef.handler;

import com.velronia.commons.util.TokenList;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits a CSS declaration block into CssProperty entries, kept in source order in declarations.
 */
final class DeclarationParser {

	
	List declarations;
	private EditorCSS editor;

	DeclarationParser(EditorCSS editor, String declText){
		this.editor = editor;
		declarations = new ArrayList(10);
		parseDeclarations(declText);
		
	}
	
	/**
	 * Parses a declaration list such as "color: red; font-weight: bold";
	 * entries that are not a single name:value pair are skipped.
	 */
	private void parseDeclarations( String declText ){
		
		TokenList tl = new TokenList(declText, ";");
		for( int i=0; i<tl.size(); i++ ){
			TokenList tl2 = new TokenList(tl.getToken(i), ":");
			if( tl2.size() == 2 ){
				declarations.add( new CssProperty( editor,  tl2.getToken(0), tl2.getToken(1)));
			}
		}
		
	}
	
}
