package com.velronia.syncrify.client;

/**
 * Abstraction over asking, informing and validating user input, so callers need not know whether a
 * console or a dialog answers.
 */
public interface UserPrompt {

	/**
	 * Asks the user a Yes or No question
	 * @param question the question to ask
	 * @return true or false depending upon user response
	 */
	public boolean confirm (String question);
	
	/**
	 * Show a message to the user
	 * @param message message to be shown
	 */
	public void showMessage (String message);

	/**
	 * Asks the user a question and returns the input
	 * @param question the question to ask
	 * @return the user's input
	 */
	public String prompt (String question);

	/**
	 * Returns whether the user confirmed
	 * @return true if confirmed
	 */
	public boolean isConfirmed ();
	
	/**
	 * Shows an error message to the user
	 * @param string the error message
	 */
	public void showError (String string);

	/**
	 * Validates the user's input
	 * @param userIn user's input
	 * @return true if valid otherwise false
	 */
	public boolean isValid2(String userIn);


}
