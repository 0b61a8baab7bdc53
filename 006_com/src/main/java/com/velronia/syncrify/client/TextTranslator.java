/*
 * Translates strings given either as natural names or as symbolic keys.
 */
package com.velronia.syncrify.client;

public interface TextTranslator {

	abstract public String translate(String naturalName);

	abstract public String translateKey(String symbolicName);
	
}
