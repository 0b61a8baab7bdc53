/*
 * Modal dialog that collects a server URL, login e-mail, password and profile name for a new
 * profile, plus a restore flag. The caller constructs it and calls showAndCollect, which builds
 * the controls, blocks until the dialog is hidden and returns the confirmation flag; the getters
 * expose the collected values. startFetchProfiles marks the dialog busy and runs a
 * FetchProfilesTask on a new thread. fetchProfiles asks ServerClient for the profile list and
 * passes it to ChooseProfileTask on the event dispatch thread, which fills the name field and
 * clears the busy state; on failure fetchProfiles clears it itself.
 */
package com.velronia.syncrify.client;

import com.velronia.syncrify.support2.Branding;
import logging.Logger;
import app.crypt.ClientUtils;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.SoftBevelBorder;
import javax.swing.border.TitledBorder;

public final class NewProfileDialog extends JDialog {

	private Border outerBorder = new CompoundBorder(
			new SoftBevelBorder(SoftBevelBorder.LOWERED),
			new EmptyBorder(5,5,5,5));

	/**
	 * Inner padding wrapped inside the titled border of the parameters group.
	 */
	private EmptyBorder panelBorder = new EmptyBorder(5, 5, 5, 5);

	// Data collected from the user
	String serverUrl;
	String loginEmail;
	String password;
	String selectedProfile;

	// Confirmation flag, returned by showAndCollect
	boolean confirmed = false;

	// UI controls
	private JPanel	contentPanel = new JPanel();
	/**
	 * Package-visible: ChooseProfileTask writes the chosen name into profileNameField from outside
	 * this class.
	 */
	JTextField urlField = new JTextField();
	JTextField emailField = new JTextField();
	JTextField profileNameField = new JTextField();
	JPasswordField passwordField = new JPasswordField();
	/**
	 * Being private, its state leaves the dialog only through isRestoreSelected.
	 */
	private JCheckBox restoreCheckBox = new JCheckBox(Messages.getInstance().getString("LBL_FOR_RESTORE"));
	private JButton fetchButton;
	
	public NewProfileDialog(JFrame parent) {
		super(parent, true); // modal dialog
		
		contentPanel.setLayout(new BorderLayout());
		getContentPane().add(contentPanel);
		contentPanel.setPreferredSize(new Dimension(400,230));
		contentPanel.setLayout(new BorderLayout());
		setTitle(Messages.getInstance().getString("TTL_NEW_PROFILE"));
		// pack sizes the dialog from the content panel's preferred 400x230, since showAndCollect
		// adds the controls only later.
		pack();
		setLocationRelativeTo(parent);
	}

	/**
	 * Sets the icon of the given button from a class path resource; failures are only logged.
	 */
	private void loadButtonIcon(AbstractButton button, String imagePath) {
		try {			
			button.setIcon(new ImageIcon(getClass().getClassLoader().getResource(imagePath)));
		} catch(Exception exe) {
			Logger.log(
					Logger.WARN, 
					this, 
					"Error loading " + imagePath + " file");
		}
	}	

	/**
	 * Builds and displays this modal dialog, pre-filled with the given values,
	 * and returns whether the user confirmed it.
	 */
	public final boolean showAndCollect(String serverURL, String email, String password) {

		// Stored first because the text fields are pre-filled from these values further down, and
		// the getters return these fields.
		this.serverUrl = serverURL;
		this.loginEmail = email;
		this.password = password;
		
		// Final alias of this, so the anonymous mouse listener can reach the dialog.
		final NewProfileDialog dialog = this;		
		JPanel center = new JPanel();
		JPanel south = new JPanel();
		center.setSize(390, 180);
		south.setSize(390, 70);
		// Absolute layout: every child here is placed by setBounds rather than by a layout
		// manager.
		center.setLayout(null);

		dialog.contentPanel.add(center, BorderLayout.CENTER);
		dialog.contentPanel.add(south, BorderLayout.SOUTH);

		// Group 1
		String 	ttlString = Messages.getInstance().getString("LBL_NEW_PROFILE_PARAMS"); 
		int 	titleJustification = TitledBorder.LEFT; 
		int 	titlePosition = TitledBorder.TOP;
		
		JPanel childPanel = new JPanel();
		
		childPanel.setLayout(new BoxLayout(childPanel, BoxLayout.X_AXIS));
		
		childPanel.setAlignmentY(Component.TOP_ALIGNMENT);
		childPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		childPanel.setBorder(new CompoundBorder(new TitledBorder(null, ttlString, titleJustification, titlePosition), dialog.panelBorder));
		
		childPanel.setBounds(10, 10, 380, 165);
		// Replaces the BoxLayout with none, so the setBounds calls below decide each control's
		// position inside the group.
		childPanel.setLayout(null);
		
		center.add(childPanel);

		// HTML underline and bold, the hand cursor and blue text make the label look like a link;
		// the mouse listener makes it act as one.
		JLabel whatIsThis = new JLabel("<html><u><b>" + Messages.getInstance().getString("LBL_WHAT_IS_THIS") + "</b></u></html>");
		whatIsThis.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		whatIsThis.addMouseListener(new MouseAdapter() {
			public final void mouseClicked(MouseEvent arg0) {
				
				String urlAddr = "";
				String fileName = "SyncrifyDisasterRecovery.htm";
				// The help page name is appended to the branding help base URL; Desktop.browse
				// opens the result in the default browser, and I/O or URI syntax failures are
				// shown in an error box instead of being thrown.
				urlAddr = Branding.getInstance().getHelpUrl() + fileName;

				if ((urlAddr == null) || (urlAddr.trim().length() == 0)) {
					ClientUtils.showError(dialog, Messages.getInstance().getString("ERROR_EMPTY_URL_B4_BROWSING"));
				} else {
					try {
						Desktop.getDesktop().browse(new URI(urlAddr));
					} catch (IOException e2) {
						ClientUtils.showError(dialog, e2.getMessage());
					} catch (URISyntaxException e3) {
						ClientUtils.showError(dialog, e3.getMessage());
					}
				}
			}
		});
		whatIsThis.setForeground(Color.blue);
		whatIsThis.setToolTipText(Messages.getInstance().getString("TTP_LBL_CLICK_FOR_MORE_INFO"));

		dialog.fetchButton = new JButton("");
		dialog.loadButtonIcon(dialog.fetchButton, "images/search.gif");
		// Starts disabled; updateFetchButtonState, after the fields are pre-filled, sets its real
		// state.
		dialog.fetchButton.setEnabled(false);
		
		JLabel profileNameLabel = new JLabel(Messages.getInstance().getString("LBL_NEW_PROFILE_NAME"));
		JLabel urlLabel = new JLabel(Messages.getInstance().getString("LBL_REMOTE_URL"));
		JLabel emailLabel = new JLabel(Messages.getInstance().getString("LBL_LOGIN_EMAIL"));
		JLabel passwordLabel = new JLabel(Messages.getInstance().getString("LBL_LOGIN_PWD"));

		// Rows are 25 pixels apart from y=25: name, URL, e-mail, password, then the restore box at
		// 125; labels span x=10 to 110 and the inputs begin at x=110.
		profileNameLabel.setBounds(10, 25, 100, 20);
		urlLabel.setBounds(10, 50, 100, 20);
		emailLabel.setBounds(10, 75, 100, 20);
		passwordLabel.setBounds(10, 100, 100, 20);

		dialog.profileNameField.setBounds(110, 25, 200, 20);
		// Sits right of the 200-wide name field, which ends at x=310.
		dialog.fetchButton.setBounds(320, 25, 25, 25);
		
		dialog.urlField.setBounds(110, 50, 200, 20);
		dialog.emailField.setBounds(110, 75, 200, 20);
		dialog.passwordField.setBounds(110, 100, 100, 20);
		dialog.restoreCheckBox.setBounds(110, 125, 150, 20);
		whatIsThis.setBounds(270, 125, 100, 20);
		
		childPanel.add(profileNameLabel);
		childPanel.add(urlLabel);
		childPanel.add(emailLabel);
		childPanel.add(passwordLabel);

		childPanel.add(dialog.profileNameField);
		childPanel.add(dialog.fetchButton);
		childPanel.add(dialog.urlField);
		childPanel.add(dialog.emailField);
		childPanel.add(dialog.passwordField);
		childPanel.add(dialog.restoreCheckBox);
		childPanel.add(whatIsThis);

		south.setBorder(new BevelBorder(BevelBorder.RAISED));
		
		JButton createButton = new JButton(Messages.getInstance().getString("BTN_CREATE_PROFILE"));
		JButton cancelButton = new JButton(Messages.getInstance().getString("BTN_CANCEL"));
		createButton.setPreferredSize(new Dimension(120,30));
		cancelButton.setPreferredSize(new Dimension(120,30));
		dialog.loadButtonIcon(createButton, "images/newProfile.gif");
		dialog.loadButtonIcon(cancelButton, "images/cross.gif");

		south.add(createButton);
		south.add(cancelButton);

		cancelButton.addActionListener(new NewProfileCancelListener(dialog));

		createButton.addActionListener(new NewProfileCreateListener(dialog));

		// Pre set the controls
		dialog.urlField.setText(dialog.serverUrl);
		dialog.emailField.setText(dialog.loginEmail);
		dialog.passwordField.setText(dialog.password);

		dialog.fetchButton.setToolTipText(Messages.getInstance().getString("TTP_BTN_FETCH_PROFILES_FROM_SERVER"));
		dialog.urlField.setToolTipText(Messages.getInstance().getString("TTP_REMOTE_URL"));
		dialog.emailField.setToolTipText(Messages.getInstance().getString("TTP_LOGIN_EMAIL"));
		dialog.passwordField.setToolTipText(Messages.getInstance().getString("TTP_LOGIN_PWD"));
		dialog.profileNameField.setToolTipText(Messages.getInstance().getString("TTP_PROFILE_NAME"));

		dialog.updateFetchButtonState();

		dialog.urlField.addKeyListener(new NewProfileUrlKeyListener(dialog));

		dialog.emailField.addKeyListener(new NewProfileEmailKeyListener(dialog));

		dialog.passwordField.addKeyListener(new NewProfilePasswordKeyListener(dialog));

		dialog.fetchButton.addActionListener(new NewProfileFetchListener(dialog));

		// Now display it
		setVisible(true);
		
		// Reached only after the modal dialog is hidden, since setVisible(true) above blocks until
		// then; confirmed stays false unless setConfirmed ran meanwhile.
		return confirmed;
	}

	/**
	 * Enables the fetch button only when URL, e-mail and password are all filled in
	 */
	final void updateFetchButtonState() {
		// getPassword returns a char array, so its length is checked; e.g. URL "a", e-mail "b" and
		// an empty password leave the button disabled.
		fetchButton.setEnabled(urlField.getText().length() > 0 &&
							  emailField.getText().length() > 0 &&
							  passwordField.getPassword().length > 0);
	}
	/**
	 * This method can be called by anyone to know the profile name selected by the user
	 */
	public final String getProfileName() {
		return selectedProfile;
	}

	/**
	 * This method can be called by anyone to know the password selected by the user
	 */
	public final String getPassword() {
		return password;
	}

	/**
	 * This method can be called by anyone to know the URL selected by the user
	 */
	public final String getServerUrl() {
		return serverUrl;
	}

	/**
	 * This method can be called by anyone to know the Login Email selected by the user
	 */
	public final String getLoginEmail() {
		return loginEmail;
	}
	
	public final boolean isRestoreSelected() {
		return restoreCheckBox.isSelected();
	}

	// Checks that a profile name is entered and contains none of the forbidden characters
	static boolean validateProfileName(NewProfileDialog dialog) {
		String text = dialog.profileNameField.getText();
		// A null or whitespace-only name fails with the missing-name error. Otherwise each
		// character is checked against the forbidden set, and the first hit shows an error listing
		// that set. Focus returns to the name field on either failure. Example: "my/profile" fails
		// at index 2 on '/', while " my profile" passes, since spaces are not in the set.
		if (text != null && text.trim().length() != 0) {
			String invalidChars = "|\"#$%&'()*+,/:;<=>?@[\\]^`~{|}";
			for (int i = 0; i < text.length(); i++) {
				if (invalidChars.indexOf(text.charAt(i)) >= 0) {
					ClientUtils.showError(dialog, Messages.getInstance().getString("ERROR_INVALID_CHARS_IN_PROF_NAME", invalidChars));
					dialog.profileNameField.requestFocus();
					return false;
				}
			}
			return true;
		}
		ClientUtils.showError(dialog, Messages.getInstance().getString("ERROR_PROFILE_NAME_MISSING"));
		dialog.profileNameField.requestFocus();
		return false;
	}

	static void setConfirmed(NewProfileDialog dialog, boolean value) {
		dialog.confirmed = true;
	}

	// Marks the dialog busy and fetches the profile list on a background thread
	static void startFetchProfiles(NewProfileDialog dialog) {
		// Busy is raised on the calling thread before the worker starts, so nothing the worker
		// does can clear it first.
		FetchProfilesTask task = new FetchProfilesTask(dialog);
		ClientUtils.setBusy(dialog, true);
		new Thread(task).start();
	}

	// Retrieves the profiles from the server and shows the chooser on the event dispatch thread
	static void fetchProfiles(NewProfileDialog dialog) {
		StringBuffer errorBuffer = new StringBuffer();
		// The password char array becomes a String for the call; errorBuffer receives
		// ServerClient's error text.
		List profiles = new ServerClient().fetchProfileList(dialog.urlField.getText(), dialog.emailField.getText(),
				new String(dialog.passwordField.getPassword()), false, errorBuffer);
		// A null list means the fetch failed: the buffer's text is shown and busy is cleared here,
		// because ChooseProfileTask, which would otherwise clear it, is never started.
		if (profiles == null) {
			ClientUtils.showError(dialog, errorBuffer.toString());
			ClientUtils.setBusy(dialog, false);
			return;
		}
		Runnable runnable = new ChooseProfileTask(dialog, dialog, profiles);
		// Swing controls belong to the event dispatch thread, so the chooser runs at once when
		// already there and is otherwise queued with invokeLater.
		if (SwingUtilities.isEventDispatchThread()) {
			runnable.run();
			return;
		}
		SwingUtilities.invokeLater(runnable);
	}

}
