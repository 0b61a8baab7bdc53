/*
 * Runnable that asks the given password field for keyboard focus within its window when it runs.
 */
package com.velronia.archive;

import javax.swing.JPasswordField;

final class FocusRequest implements Runnable {
  private final JPasswordField passwordField;

  FocusRequest(PasswordFieldShowListener listener, JPasswordField pwdField) {
    passwordField = pwdField;
  }

  public final void run() {
    passwordField.requestFocusInWindow();
  }
}
