/*
 * Receives a prompt's text along with the flag and id the prompt was created with.
 */
package com.velronia.ajaxfe.client;

public interface PromptBoxHandler {
	public void handlerAnswerAfterPrompt(String answer, boolean promptFlag,
			int promptId);
}
