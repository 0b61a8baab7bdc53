/*
 * Shows a modal form for creating a profile. collectProfile lays out the fields, pre-fills URL,
 * email and password, and blocks in setVisible until the dialog closes; it then reports whether
 * markCreated was called. updateFetchButton enables the fetch button only when all three login
 * fields hold text. startProfileFetch sets a wait cursor and runs a ReloadTask on its own thread,
 * and loadProfilesFromServer asks the server for the profile list and shows the result through a
 * SelectionDialogTask on the event thread. validateProfileName rejects an empty name or one that
 * contains reserved characters, showing an error and returning focus to the field.
 */
package com.velronia.syncrify.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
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

import com.velronia.archive.CommonUtils;
import com.velronia.logging.Logger2;

public final class CreateProfileDialog extends JDialog
  {
  private Border panelBorder = new CompoundBorder( new SoftBevelBorder( SoftBevelBorder.LOWERED ), new EmptyBorder( 5, 5, 5, 5 ) );
  private EmptyBorder contentBorder = new EmptyBorder( 5, 5, 5, 5 );

  String initialUrl;
  String initialEmail;
  String initialPassword;
  String profileName;

  /**
   * Stays false unless markCreated runs while the dialog is open; collectProfile returns it once
   * the modal dialog closes.
   */
  boolean created = false;

  private JPanel       contentPanel     = new JPanel();
  JTextField           remoteUrlField   = new JTextField();
  JTextField           emailField       = new JTextField();
  JTextField           profileNameField = new JTextField();
  JPasswordField       passwordField    = new JPasswordField();
  private JCheckBox    restoreCheckBox  = new JCheckBox( Messages.getInstance().getString("LBL_FOR_RESTORE"));
  private JButton fetchButton;

  /**
   * The true flag makes the dialog modal, which is what lets collectProfile block in setVisible
   * until the user closes it.
   */
  public CreateProfileDialog(JFrame theClient)
    {
    super( theClient, true );

    contentPanel.setLayout( new BorderLayout() );
    getContentPane().add( contentPanel );
    // pack runs before any fields exist, so this preferred size of 400 by 230 is what gives the
    // dialog its size.
    contentPanel.setPreferredSize( new Dimension( 400, 230 ) );

    contentPanel.setLayout( new BorderLayout() );

    setTitle(Messages.getInstance().getString("TTL_NEW_PROFILE") );

    pack();
    setLocationRelativeTo( theClient );
    }

  /**
   * A missing or unreadable image only logs a warning; the button still works, just without an
   * icon.
   */
  private void setButtonIcon(AbstractButton button, String resourceName)
    {
    try
      {
      button.setIcon(new ImageIcon(ClassLoader.getSystemResource(resourceName)));
      }
    catch (Exception e)
      {
      Logger2.log(Logger2.WARN, this, "Error loading " + resourceName + " file");
      }
    }

  /**
   * Builds and shows the modal dialog, pre-filled with the given values.
   *
   * @param remoteUrl The Url where Syncrify is running
   * @param emailInitial the email of the user
   * @param passwordInitial the password of the user
   * @return true if a profile was created
   */
  public final boolean collectProfile( String remoteUrl, String emailInitial, String passwordInitial)
    {
    // Kept so the getters can later report what the dialog was opened with, independent of any
    // edits made in the fields.
    initialUrl = remoteUrl;
    initialEmail = emailInitial;
    initialPassword = passwordInitial;

    JButton cancelButton;
    JButton createButton;
    JPanel  buttonPanel;
    JPanel  tabPanel;
    JLabel  lblProfileName, lblRemoteUrl, lblLoginEmail, lblLoginPassword;

    tabPanel = new JPanel();
    buttonPanel = new JPanel();

    tabPanel.setSize( 390, 180 );
    buttonPanel.setSize( 390, 70 );

    // With a null layout the panels place children only by their setBounds values, so every
    // component below needs explicit bounds or it will not show.
    tabPanel.setLayout( null );

    contentPanel.add( tabPanel, BorderLayout.CENTER );
    contentPanel.add( buttonPanel, BorderLayout.SOUTH );

    // --------------------------------------------------------------
    // Create Parameters panel
    // --------------------------------------------------------------
    String title = Messages.getInstance().getString("LBL_NEW_PROFILE_PARAMS");
    
    JPanel parametersPanel = new JPanel();
    parametersPanel.setLayout( new BoxLayout( parametersPanel, BoxLayout.X_AXIS ) );
    parametersPanel.setAlignmentY( Component.TOP_ALIGNMENT );
    parametersPanel.setAlignmentX( Component.LEFT_ALIGNMENT );
    TitledBorder titledBorder = new TitledBorder( null, title, TitledBorder.LEFT, TitledBorder.TOP );

    parametersPanel.setBorder( new CompoundBorder( titledBorder, contentBorder ) );

    parametersPanel.setBounds(10, 10, 380, 165);
    parametersPanel.setLayout( null );

    tabPanel.add( parametersPanel );

    JLabel lblWhatIsThis = new JLabel("<html><u><b>" + Messages.getInstance().getString("LBL_WHAT_IS_THIS") + "</b></u></html>");
    lblWhatIsThis.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    lblWhatIsThis.addMouseListener(new HelpLinkListener(this)); 
    lblWhatIsThis.setForeground(Color.blue);
    lblWhatIsThis.setToolTipText(Messages.getInstance().getString("TTP_LBL_CLICK_FOR_MORE_INFO"));
    
    // ----------------------------------------------------------
    // This is a little button to fetch information from server
    // ----------------------------------------------------------
    this.fetchButton = new JButton( "" );
    setButtonIcon(fetchButton, "images/search.gif" );
    // Starts disabled; updateFetchButton below sets its real state once the fields are pre-filled.
    fetchButton.setEnabled(false);

    // --------------------------------------------------------------
    // Create the labels
    // --------------------------------------------------------------
    lblProfileName = new JLabel( Messages.getInstance().getString("LBL_NEW_PROFILE_NAME") );
    lblRemoteUrl   = new JLabel( Messages.getInstance().getString("LBL_REMOTE_URL") );
    lblLoginEmail  = new JLabel( Messages.getInstance().getString("LBL_LOGIN_EMAIL") );
    lblLoginPassword = new JLabel( Messages.getInstance().getString("LBL_LOGIN_PWD") );

    // Rows are 25 pixels apart starting at y 25, with labels at x 10 and fields at x 110, all
    // inside the 380 by 165 parameters panel.
    lblProfileName.setBounds( 10, 25, 100, 20 );
    lblRemoteUrl.setBounds( 10, 50, 100, 20 );
    lblLoginEmail.setBounds( 10, 75, 100, 20 );
    lblLoginPassword.setBounds( 10, 100, 100, 20 );

    profileNameField.setBounds( 110, 25, 200, 20 );
    fetchButton.setBounds(320, 25, 25, 25);
    
    remoteUrlField.setBounds( 110, 50, 200, 20 );
    emailField.setBounds( 110, 75, 200, 20 );
    passwordField.setBounds( 110, 100, 100, 20 );
    
    restoreCheckBox.setBounds( 110, 125, 150, 20);
    lblWhatIsThis.setBounds(270, 125, 100, 20);
    
    parametersPanel.add( lblProfileName );
    parametersPanel.add( lblRemoteUrl );
    parametersPanel.add( lblLoginEmail );
    parametersPanel.add( lblLoginPassword );

    parametersPanel.add( profileNameField );
    parametersPanel.add( fetchButton );
    
    parametersPanel.add( remoteUrlField );
    parametersPanel.add( emailField );
    parametersPanel.add( passwordField );
    parametersPanel.add( restoreCheckBox );
    parametersPanel.add( lblWhatIsThis );
    
    // --------------------------------------------------------------
    // Create button panel
    // --------------------------------------------------------------
    buttonPanel.setBorder( new BevelBorder( BevelBorder.RAISED ) );
    createButton = new JButton(Messages.getInstance().getString("BTN_CREATE_PROFILE"));
    cancelButton = new JButton(Messages.getInstance().getString("BTN_CANCEL"));

    createButton.setPreferredSize( new Dimension( 120, 30 ) );
    cancelButton.setPreferredSize( new Dimension( 120, 30 ) );

    setButtonIcon(createButton, "images/newProfile.gif" );
    setButtonIcon(cancelButton, "images/cross.gif" );

    buttonPanel.add( createButton );
    buttonPanel.add( cancelButton );

    cancelButton.addActionListener( new OwnerActionListener(this) );
    createButton.addActionListener( new SaveSettingsListener(this) );

    // Pre-filling happens before updateFetchButton so that the button reflects the supplied
    // values; for example, a URL and an email with an empty password leave it disabled.
    remoteUrlField.setText( initialUrl );
    emailField.setText( initialEmail );
    passwordField.setText( initialPassword );
    
    fetchButton.setToolTipText(Messages.getInstance().getString("TTP_BTN_FETCH_PROFILES_FROM_SERVER"));
    remoteUrlField.setToolTipText(Messages.getInstance().getString("TTP_REMOTE_URL"));
    emailField.setToolTipText(Messages.getInstance().getString("TTP_LOGIN_EMAIL"));
    passwordField.setToolTipText(Messages.getInstance().getString("TTP_LOGIN_PWD"));
    profileNameField.setToolTipText(Messages.getInstance().getString("TTP_PROFILE_NAME"));
    
    updateFetchButton();
    remoteUrlField.addKeyListener(new FormKeyListener(this));
    emailField.addKeyListener(new InputKeyListener(this));
    passwordField.addKeyListener(new OptionsKeyListener(this));
    fetchButton.addActionListener(new FetchProfilesListener(this));
    
    // Blocks here because the dialog is modal; the return value is read only after the dialog has
    // been closed.
    this.setVisible( true );
    return created;
    }

  /**
   * Reads the live field contents, so it can be called again whenever they change.
   */
  final void updateFetchButton()
    {
    // Enable the fetch button only when URL, email and password are all filled in
    fetchButton.setEnabled(remoteUrlField.getText().length() > 0 && emailField.getText().length() > 0 && passwordField.getPassword().length > 0 );
    }
  
  /**
   * Returns the profile name
   * 
   * @return the profile name
   */
  public final String getProfileName()
    {
    return profileName;
    }

  /**
   * Returns the password the dialog was opened with.
   *  
   * @return the initial password
   */
  public final String getInitialPassword()
    {
    return initialPassword;
    }

  /**
   * Returns the url the dialog was opened with.
   *  
   * @return the initial url
   */
  public final String getInitialUrl()
    {
    return initialUrl;
    }

  /**
   * Returns the email the dialog was opened with.
   *  
   * @return the initial email
   */
  public final String getInitialEmail()
    {
    return initialEmail;
    }

  /**
   * Reads the checkbox directly, so the result reflects its state at the time of the call.
   */
  public final boolean isRestore()
    {
    return restoreCheckBox.isSelected();
    }

  /**
   * Checks that a profile name was entered and contains none of the reserved characters.
   */
  final boolean validateProfileName()
    {
    String text = profileNameField.getText();
    // A null or all-whitespace name falls through to the missing-name error. The trim is used only
    // for this test, so leading and trailing spaces stay in an accepted name.
    if (text != null && text.trim().length() != 0)
      {
      String invalidChars = "|\"#$%&'()*+,./:;<=>?@[\\]^_`~{|}";
      // Stops at the first reserved character found. For example, Daily Backup passes because
      // spaces and letters are not in the set, while my_profile fails at the underscore.
      for (int i = 0; i < text.length(); i++)
        {
        if (invalidChars.indexOf(text.charAt(i)) >= 0)
          {
          // getFormatted inserts the reserved-character list into the message, so the user sees
          // which characters are refused.
          CommonUtils.showError(this, Messages.getInstance().getFormatted("ERROR_INVALID_CHARS_IN_PROF_NAME", invalidChars));
          profileNameField.requestFocus();
          return false;
          }
        }
      return true;
      }
    CommonUtils.showError(this, Messages.getInstance().getString("ERROR_PROFILE_NAME_MISSING"));
    profileNameField.requestFocus();
    return false;
    }

  // The flag is always set, whatever value is passed
  final void markCreated(boolean value)
    {
    created = true;
    }

  /**
   * The cursor is set before the thread starts, so it is already showing while the task runs.
   */
  final void startProfileFetch()
    {
    ReloadTask task = new ReloadTask(this);
    CommonUtils.setWaitCursor(this, true);
    new Thread(task).start();
    }

  final void loadProfilesFromServer()
    {
    // Passes the current field texts, building the password String from the field's char array; a
    // null result is treated as a failure to connect.
    List list = new ServerClient().fetchProfileList(remoteUrlField.getText(), emailField.getText(), new String(passwordField.getPassword()), false, new StringBuffer());
    if (list == null)
      {
      CommonUtils.showError(this, Messages.getInstance().getString("ERROR_UNABLE_TO_CONNECT"));
      // On failure, the wait cursor set by startProfileFetch is cleared here before returning.
      CommonUtils.setWaitCursor(this, false);
      return;
      }
    Runnable runnable = new SelectionDialogTask(this, this, list);
    // This method may run on a background thread, so the selection task runs directly only on the
    // event dispatch thread and is otherwise queued with invokeLater.
    if (SwingUtilities.isEventDispatchThread())
      {
      runnable.run();
      return;
      }
    SwingUtilities.invokeLater(runnable);
    }
  }
