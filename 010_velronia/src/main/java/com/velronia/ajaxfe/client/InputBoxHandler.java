/*
 * Receives Ok with the entered text, or Cancel, from an input box identified by its index.
 */
package com.velronia.ajaxfe.client;

public interface InputBoxHandler {

	
	void inputBoxOkClicked(int inputBoxIndex, String text);
	void inputBoxCancelClicked(int inputBoxIndex);
	
}
