/*
 * Builds and runs a modal two-tab dialog for client settings. One tab holds additional options,
 * namely checkboxes, a temp path and a maximum thread count; the other holds the HTTP proxy host,
 * port, user and password. The constructor only sizes the window and sets its title. showDialog
 * builds the tabs and buttons, fills every control from the ClientConfig singleton and then blocks
 * while the dialog is visible. Edit and button events go to separate listener classes that receive
 * this dialog. validateAndSave checks the two numeric fields, writes every control back to
 * ClientConfig and saves it.
 */
package com.velronia.syncrify.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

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
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.SoftBevelBorder;
import javax.swing.border.TitledBorder;

import com.velronia.syncrify.support2.Branding;
import com.velronia.logging.Logger2;
import com.velronia.crypto.FileUtils;
import app.util.OsUtils;

public final class ProxySettingsDialog extends JDialog
{
  /**
   * Created in showDialog and shared by all five checkboxes; null until then.
   */
  private ActionListener actionListener = null;
  /**
   * Shared by every text field on both tabs, also created in showDialog.
   */
  private KeyListener keyListener = null;
  private JPanel contentPanel = new JPanel();
  /**
   * These controls are created with the dialog but laid out and filled only by showDialog;
   * validateAndSave reads them back.
   */
  private JTextField hostField = new JTextField();
  private JTextField portField = new JTextField();
  private JTextField userField = new JTextField();
  private JPasswordField passwordField = new JPasswordField();
  private JCheckBox summarizedReportsBox = new JCheckBox(Messages.getInstance().getString("CHK_SUMMARIZED_REPORTS"));
  private JCheckBox disableServerToClientBox = new JCheckBox(Messages.getInstance().getString("CHK_DISABLE_SERVER_TO_CLIENT"));
  private JCheckBox manualEmailBox = new JCheckBox(Messages.getInstance().getString("CHK_GEN_MANUAL_EMAIL"));
  private JCheckBox remoteControlBox = new JCheckBox(Messages.getInstance().getString("CHK_REMOTE_CONTROL_ENABLED"));
  private JCheckBox monitoringBox = new JCheckBox(Messages.getInstance().getString("CHK_ENABLE_MONITORING"));
  private JTextField tempPathField = new JTextField();
  private JTextField maxThreadsField = new JTextField();

  private Border compoundBorder = new CompoundBorder(new SoftBevelBorder(BevelBorder.LOWERED), new EmptyBorder(5, 5, 5, 5));
  /**
   * Shared inner padding for each titled panel made by createTitledPanel.
   */
  private EmptyBorder emptyBorder = new EmptyBorder(5, 5, 5, 5);
  JButton okButton;

  public ProxySettingsDialog(JFrame frame) {
    // The true flag makes the dialog modal, so setVisible in showDialog blocks until the dialog is
    // hidden.
    super(frame, true);
    this.contentPanel.setLayout(new BorderLayout());
    getContentPane().add(this.contentPanel);
    // The content panel is still empty here, so this preferred size of 400 by 250 is what pack
    // sizes the window to.
    this.contentPanel.setPreferredSize(new Dimension(400, 250));
    this.contentPanel.setLayout(new BorderLayout());
    setTitle(Messages.getInstance().getString("TTL_HTTP_PROXY"));
    pack();
    // Centred on the owner frame; with a null frame Swing centres it on the screen.
    setLocationRelativeTo(frame);
  }

  private void setButtonIcon(AbstractButton item, String imagePath) {
    try {
      // getResource gives null for a missing image and ImageIcon then throws, so a missing file
      // ends in the warning instead of an exception.
      item.setIcon(new ImageIcon(getClass().getClassLoader().getResource(imagePath)));
    } catch (Exception ex) {
      Logger2.log(Logger2.WARN, this, "Error loading " + imagePath + " file");
    }
  }

  /**
   * Each panel gets its title at the top left over the shared 5-pixel padding; both callers in
   * showDialog replace its X-axis BoxLayout with a null layout.
   */
  private JPanel createTitledPanel(int borderType, String borderTitle) {
    JPanel item = new JPanel();
    item.setLayout(new BoxLayout(item, BoxLayout.X_AXIS));
    item.setAlignmentY(Component.TOP_ALIGNMENT);
    item.setAlignmentX(Component.LEFT_ALIGNMENT);
    item.setBorder(new CompoundBorder(new TitledBorder(null, borderTitle, TitledBorder.LEFT, TitledBorder.TOP), this.emptyBorder));
    return item;
  }

  public final boolean showDialog() {
    JPanel optionsButtonsPanel = new JPanel();

    JTabbedPane tabbedPane = new JTabbedPane();

    JPanel proxyPanel = new JPanel(false);
    JPanel optionsPanel = new JPanel(false);

    proxyPanel.setLayout(new BorderLayout());
    optionsPanel.setLayout(new BorderLayout());

    // Options is added first, so it is the tab selected when the dialog opens.
    tabbedPane.addTab(Messages.getInstance().getString("TTL_ADDITIONAL_OPTIONS"), null, optionsPanel, "");
    tabbedPane.addTab(Messages.getInstance().getString("TAB_HTTP_PROXY"), null, proxyPanel, "");

    // The tabs answer to the digits 1 and 2 as mnemonics, in tab order.
    tabbedPane.setMnemonicAt(0, KeyEvent.VK_1);
    tabbedPane.setMnemonicAt(1, KeyEvent.VK_2);

    JPanel optionsBase = new JPanel();
    // Children of this base are placed by explicit bounds because of the null layout; the tab's
    // BorderLayout resizes the base itself to fill the centre.
    optionsBase.setSize(390, 220);
    optionsBase.setLayout(null);
    optionsPanel.add(optionsBase, "Center");

    JPanel otherOptionsPanel = createTitledPanel(2, Messages.getInstance().getString("TTL_ADDITIONAL_OPTIONS"));
    // The titled panel spans x 10 to 390 and y 10 to 170 inside the 390-wide base.
    otherOptionsPanel.setBounds(10, 10, 380, 160);

    otherOptionsPanel.setLayout(null);
    optionsBase.add(otherOptionsPanel);

    JLabel tempFileLabel = new JLabel(String.valueOf(Messages.getInstance().getString("LBL_TEMP_FILE_PATH")) + ":");
    JLabel maxThreadsLabel = new JLabel(String.valueOf(Messages.getInstance().getString("LBL_MAX_THREADS")) + ":");

    // Extra width needed for some controls on macOS
    int delta = OsUtils.isMac() ? 20 : 0;

    // Example: on macOS delta is 20, so the threads label widens from 75 to 95 and the threads
    // field moves from x 305 to 325. The label's end, 230 + 95 = 325, still meets the field's
    // start, as 230 + 75 = 305 does elsewhere.
    tempFileLabel.setBounds(10, 25, 100, 20);
    maxThreadsLabel.setBounds(230, 50, delta + 75, 20);
    // The summary box widens by the same delta to 170 on macOS, so it ends at 180, still short of
    // the threads label at 230.
    this.summarizedReportsBox.setBounds(10, 50, delta + 150, 20);
    this.disableServerToClientBox.setBounds(10, 75, 210, 20);
    this.manualEmailBox.setBounds(10, 100, 210, 20);
    this.remoteControlBox.setBounds(10, 125, 150, 20);
    this.monitoringBox.setBounds(230, 75, 125, 20);
    this.tempPathField.setBounds(110, 25, 240, 20);
    this.maxThreadsField.setBounds(delta + 305, 50, 30, 20);

    // The HTML markup renders underlined bold text, which with the blue colour and hand cursor
    // below is styled as a link.
    JLabel whatIsThisLabel = new JLabel("<html><u><b>" + Messages.getInstance().getString("LBL_WHAT_IS_THIS") + "</b></u></html>");
    whatIsThisLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    whatIsThisLabel.addMouseListener(new MouseAdapter()
        {
          @Override
          public final void mouseClicked(MouseEvent e) {
            // The page name is appended to the branding's links URL as it stands, so any separator
            // must already be part of that URL.
            SyncrifyClient.getInstance().openUrl(String.valueOf(Branding.getInstance().getLinksUrl()) + "SyncrifyRemoteControl.htm");
          }
        });
    whatIsThisLabel.setForeground(Color.blue);
    whatIsThisLabel.setToolTipText(Messages.getInstance().getString("TTP_LBL_CLICK_FOR_MORE_INFO"));
    whatIsThisLabel.setBounds(200, 125, 280, 20);

    otherOptionsPanel.add(tempFileLabel);
    otherOptionsPanel.add(maxThreadsLabel);
    otherOptionsPanel.add(whatIsThisLabel);
    otherOptionsPanel.add(this.summarizedReportsBox);
    otherOptionsPanel.add(this.disableServerToClientBox);
    otherOptionsPanel.add(this.manualEmailBox);
    otherOptionsPanel.add(this.remoteControlBox);
    otherOptionsPanel.add(this.monitoringBox);
    otherOptionsPanel.add(this.tempPathField);
    otherOptionsPanel.add(this.maxThreadsField);

    // The box can be toggled only when a scheduler service is installed. Its stored state is still
    // shown either way.
    this.remoteControlBox.setEnabled(SyncrifyClient.getInstance().isSchedulerInstalled(15));

    // Both listeners receive this dialog, and one instance of each serves every control that
    // reacts to edits.
    this.actionListener = new ProxyActionListener(this);
    this.keyListener = new ProxyKeyListener(this);

    this.summarizedReportsBox.addActionListener(this.actionListener);
    this.disableServerToClientBox.addActionListener(this.actionListener);
    this.manualEmailBox.addActionListener(this.actionListener);
    this.remoteControlBox.addActionListener(this.actionListener);
    this.monitoringBox.addActionListener(this.actionListener);
    // Text fields report typing through the key listener, while checkboxes report clicks through
    // the action listener.
    this.tempPathField.addKeyListener(this.keyListener);
    this.maxThreadsField.addKeyListener(this.keyListener);

    JPanel proxyBase = new JPanel();
    proxyBase.setSize(390, 220);
    proxyBase.setLayout(null);
    proxyPanel.add(proxyBase, "Center");

    JPanel proxySettingsPanel = createTitledPanel(2, Messages.getInstance().getString("TTL_HTTP_PROXY"));
    // At 135 high it is shorter than the options panel, fitting four rows from y 25 to 100.
    proxySettingsPanel.setBounds(10, 10, 380, 135);

    proxySettingsPanel.setLayout(null);
    proxyBase.add(proxySettingsPanel);

    JLabel hostLabel = new JLabel(String.valueOf(Messages.getInstance().getString("LBL_PROXY_HOST")) + ":");
    JLabel portLabel = new JLabel(String.valueOf(Messages.getInstance().getString("LBL_PROXY_PORT")) + ":");
    JLabel userLabel = new JLabel(String.valueOf(Messages.getInstance().getString("LBL_USER_ID")) + ":");
    JLabel passwordLabel = new JLabel(String.valueOf(Messages.getInstance().getString("LBL_ENC_PASSWORD")) + ":");

    hostLabel.setBounds(10, 25, 100, 20);
    portLabel.setBounds(10, 50, 100, 20);
    userLabel.setBounds(10, 75, 100, 20);
    passwordLabel.setBounds(10, 100, 100, 20);

    this.hostField.setBounds(110, 25, 200, 20);
    this.portField.setBounds(110, 50, 200, 20);
    this.userField.setBounds(110, 75, 200, 20);
    this.passwordField.setBounds(110, 100, 100, 20);

    proxySettingsPanel.add(hostLabel);
    proxySettingsPanel.add(portLabel);
    proxySettingsPanel.add(userLabel);
    proxySettingsPanel.add(passwordLabel);
    proxySettingsPanel.add(this.hostField);
    proxySettingsPanel.add(this.portField);
    proxySettingsPanel.add(this.userField);
    proxySettingsPanel.add(this.passwordField);

    this.hostField.addKeyListener(this.keyListener);
    this.portField.addKeyListener(this.keyListener);
    this.userField.addKeyListener(this.keyListener);
    this.passwordField.addKeyListener(this.keyListener);

    // In the south region this panel's height comes from its preferred size, set by the two
    // 30-pixel buttons in its default flow layout, not from this size.
    optionsButtonsPanel.setSize(390, 70);
    optionsButtonsPanel.setBorder(new BevelBorder(BevelBorder.RAISED));

    this.okButton = new JButton(Messages.getInstance().getString("BTN_OK"));
    JButton cancelButton = new JButton(Messages.getInstance().getString("BTN_CANCEL"));

    this.okButton.setPreferredSize(new Dimension(120, 30));
    cancelButton.setPreferredSize(new Dimension(120, 30));

    // A missing image only logs a warning and leaves that button without an icon.
    setButtonIcon(this.okButton, "images/save.gif");
    setButtonIcon(cancelButton, "images/cross.gif");

    optionsButtonsPanel.add(this.okButton);
    optionsButtonsPanel.add(cancelButton);

    // Like the edit listeners, both button listeners are separate classes handed this dialog.
    cancelButton.addActionListener(new CancelButtonListener(this));
    this.okButton.addActionListener(new OkButtonListener(this));

    this.contentPanel.add(tabbedPane, "Center");
    this.contentPanel.add(optionsButtonsPanel, "South");

    // OK starts disabled before the values are loaded.
    this.okButton.setEnabled(false);

    // Loading by setText and setSelected fires no key or action events, so the listeners added
    // above do not react to it.
    this.hostField.setText(ClientConfig.getInstance().getProxyHost());
    this.portField.setText(ClientConfig.getInstance().getProxyPort());
    this.userField.setText(ClientConfig.getInstance().getProxyUser());
    this.passwordField.setText(ClientConfig.getInstance().getProxyPassword());
    this.hostField.setToolTipText(Messages.getInstance().getString("TTP_LBL_PROXY_HOST"));
    this.portField.setToolTipText(Messages.getInstance().getString("TTP_LBL_PROXY_PORT"));
    this.userField.setToolTipText(Messages.getInstance().getString("TTP_LBL_PROXY_USER"));
    this.passwordField.setToolTipText(Messages.getInstance().getString("TTP_LBL_PROXY_PASSWORD"));

    this.disableServerToClientBox.setSelected(ClientConfig.getInstance().isDisableServerToClient());
    this.manualEmailBox.setSelected(ClientConfig.getInstance().isManualEmail());
    this.summarizedReportsBox.setSelected(ClientConfig.getInstance().isSummarizedReports());
    // Mode 0 shows as checked and any other mode as unchecked; on save the box maps back to 0 or
    // REMOTE_CONTROL_DISABLED, so any other stored mode is saved as REMOTE_CONTROL_DISABLED.
    this.remoteControlBox.setSelected((ClientConfig.getInstance().getRemoteControlMode() == 0));
    this.monitoringBox.setSelected(ClientConfig.getInstance().isMonitoringEnabled());
    this.tempPathField.setText(ClientConfig.getInstance().getTempPath());
    // Shown as text; validateAndSave parses it back to an int.
    this.maxThreadsField.setText("" + ClientConfig.getInstance().getMaxThreads());

    // A blank stored path shows the JVM temp directory instead, and that path is written to
    // ClientConfig on the next successful save.
    if (this.tempPathField.getText().trim().length() == 0) {
      this.tempPathField.setText(System.getProperty("java.io.tmpdir"));
    }
    // Blocks here because the dialog is modal; the result is true whichever button closed it.
    setVisible(true);
    return true;
  }

  final boolean validateAndSave() {
    try {
      // An empty port passes and is saved as empty; other text must parse as an int with no
      // trimming, so " 80" or "80.0" fails, while -1 or 99999 parse and pass.
      if (this.portField.getText().length() > 0) {
        Integer.parseInt(this.portField.getText());
      }
    } catch (Exception e) {
      // Returning before any setter runs leaves ClientConfig untouched, so a rejected form changes
      // nothing.
      FileUtils.showError(this, "Proxy port must be a valid integer");
      return false;
    }
    try {
      // The same rule applies to max threads: empty passes, while text such as "four" stops the
      // save.
      if (this.maxThreadsField.getText().length() > 0) {
        Integer.parseInt(this.maxThreadsField.getText());
      }
    } catch (Exception e) {
      FileUtils.showError(this, "Max thread count is invalid");
      return false;
    }

    // Both numeric checks have passed, so from here every control is written back in turn and then
    // persisted by the single save call.
    ClientConfig.getInstance().setSummarizedReports(this.summarizedReportsBox.isSelected());
    ClientConfig.getInstance().setManualEmail(this.manualEmailBox.isSelected());
    ClientConfig.getInstance().setDisableServerToClient(this.disableServerToClientBox.isSelected());
    ClientConfig.getInstance().setRemoteControlMode(this.remoteControlBox.isSelected() ? 0 : ClientConfig.REMOTE_CONTROL_DISABLED);

    ClientConfig.getInstance().setMonitoringEnabled(this.monitoringBox.isSelected());
    ClientConfig.getInstance().setTempPath(this.tempPathField.getText());
    // Skipped when empty, so clearing the field keeps the stored thread count.
    if (this.maxThreadsField.getText().length() > 0) {
      ClientConfig.getInstance().setMaxThreads(Integer.parseInt(this.maxThreadsField.getText()));
    }

    ClientConfig.getInstance().setProxyHost(this.hostField.getText());
    // The port is stored as the text typed, not as the parsed number.
    ClientConfig.getInstance().setProxyPort(this.portField.getText());
    ClientConfig.getInstance().setProxyUser(this.userField.getText());
    // getPassword returns a char array, which is turned into a String for the config.
    ClientConfig.getInstance().setProxyPassword(new String(this.passwordField.getPassword()));

    // True is returned once save returns.
    ClientConfig.getInstance().save();
    return true;
  }
}
