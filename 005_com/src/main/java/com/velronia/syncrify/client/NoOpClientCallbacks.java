/*
 * UserPrompt that supplies no answers: confirmations and checks return false, prompts return null,
 * and messages and errors are discarded, so a caller gets only refusal or no input.
 */
package com.velronia.syncrify.client;

public final class NoOpClientCallbacks implements UserPrompt {

	public final boolean confirm(String message) { return false; }

	public final void showError(String message) {} 

	public final String prompt(String message) { return null; }

	public final boolean isConfirmed() { return false; }

	public final void showMessage(String message) {}

	public final boolean isValid2(String message) { return false; }


}
