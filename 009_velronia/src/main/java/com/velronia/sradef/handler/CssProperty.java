package com.velronia.sradef.handler;

/**
 * One declaration of a CSS rule, such as "color: red", as DeclarationParser reads it for EditorCSS.
 */
final class CssProperty {

	String name;
	String value;

	CssProperty(EditorCSS editor, String name, String value) {
		this.name = name.trim();
		this.value = value.trim();
	}
}
