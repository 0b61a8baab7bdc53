/*
 * Lets the user edit proxy connection settings and a few extra client options in a modal dialog
 * with two tabs. The constructor only sizes and places the empty window. a() must then be called:
 * it builds the tabs, loads every field from the ClientConfig singleton and blocks while the
 * dialog is shown. b() checks the port, copies all fields back into ClientConfig and saves. The OK
 * and Cancel buttons get listener objects that each hold this dialog.
 */
package com.velronia.syncrify.client;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.KeyEvent;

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

import com.velronia.logging.Logger2;
import com.velronia.archive.CommonUtils;

/**
 * Modal dialog for proxy host, port, user and password, plus a tab of extra client options; all
 * values are read from and written to the ClientConfig singleton.
 */
public final class ProxyDialog extends JDialog
{
	/**
	 * Root content panel: its BorderLayout puts the tab pane in the center and the button row in
	 * the south. Its 400 by 250 preferred size is what pack uses.
	 */
	private JPanel mainPanel = new JPanel();
	/**
	 * Field components are created once per dialog. a() lays them out and fills them, and b()
	 * reads them, so both methods must act on the same instance.
	 */
	private JTextField hostField = new JTextField();
	private JTextField portField = new JTextField();
	private JTextField userField = new JTextField();
	private JPasswordField passwordField = new JPasswordField();
	/**
	 * Checkbox captions are looked up in Messages when the dialog object is created, before a()
	 * runs.
	 */
	private JCheckBox summarizedReportsBox = new JCheckBox(Messages.getInstance().getString("CHK_SUMMARIZED_REPORTS"));
	private JCheckBox disableServerToClientBox = new JCheckBox(Messages.getInstance().getString("CHK_DISABLE_SERVER_TO_CLIENT"));
	private JCheckBox manualEmailBox = new JCheckBox(Messages.getInstance().getString("CHK_GEN_MANUAL_EMAIL"));
	private JTextField tempPathField = new JTextField();
	private Border border = new CompoundBorder(new SoftBevelBorder( 1 ), 
			new EmptyBorder( 5, 5, 5, 5) );
	/**
	 * Inner padding of 5 pixels on every side, shared by each group panel that createGroupPanel
	 * builds.
	 */
	private EmptyBorder emptyBorder = new EmptyBorder( 5, 5, 5, 5);

	public ProxyDialog(JFrame owner) {
		// true makes the dialog modal, which is why setVisible in a() blocks until the dialog is
		// hidden.
		super( owner, true );
		
		mainPanel.setLayout(new BorderLayout() );
		getContentPane().add(mainPanel);
		mainPanel.setPreferredSize(new Dimension(400,250 ));
		mainPanel.setLayout( new BorderLayout() );
		this.setTitle(Messages.getInstance().getString("TTL_HTTP_PROXY"));
		// pack runs before any children exist, so the window takes its size from the preferred
		// size set on mainPanel plus the dialog's borders.
		pack();

		// Centering comes after pack so that it uses the final window size.
		setLocationRelativeTo( owner );
	}

	private void setButtonIcon( AbstractButton button, String iconLocation ) {
		try {
			// If the resource is missing, getSystemResource returns null and the ImageIcon
			// constructor throws. The catch then logs the path and the button stays text-only.
			button.setIcon(new ImageIcon( ClassLoader.getSystemResource(iconLocation)));
		} catch( Exception e )	{
			Logger2.log( 30000, this, "Error loading "+iconLocation+" file");
		}
	}
	
	private JPanel createGroupPanel( int borderType, String title ) {
		// Each call builds a new panel with a titled, left-aligned border around the padding. The
		// callers in a() replace its BoxLayout with a null layout and place the children by
		// setBounds.
		JPanel panel = new JPanel();
		panel.setLayout( new BoxLayout( panel, BoxLayout.X_AXIS ) );
		panel.setAlignmentY( Component.TOP_ALIGNMENT );
		panel.setAlignmentX( Component.LEFT_ALIGNMENT );
		panel.setBorder( new CompoundBorder( new TitledBorder( null, title, TitledBorder.LEFT, TitledBorder.TOP ), emptyBorder ) );
		return panel;
	}

	/**
	 * Builds both tabs, fills the fields from ClientConfig and shows the dialog. Because the dialog is
	 * modal it only returns after it is closed, and it always returns true. Each call adds another
	 * tab pane and button panel to mainPanel, so it should run once per instance.
	 */
	public final boolean a() {
		ProxyDialog _this = this;

		final JPanel buttonPanel = new JPanel();
		// The tab pane holds two tabs, at indices 0 and 1 in the order they are added.
		final JTabbedPane pane = new JTabbedPane();
		final JPanel pPanel = new JPanel( false );
		final JPanel aPanel = new JPanel( false );

		pPanel.setLayout( new java.awt.BorderLayout() );
		aPanel.setLayout( new java.awt.BorderLayout() );
		pane.addTab( Messages.getInstance().getString("TAB_HTTP_PROXY"), null, pPanel,
		"" );
		pane.addTab( Messages.getInstance().getString("TTL_ADDITIONAL_OPTIONS"), null, aPanel,
		"" );

		// Mnemonics are set after both addTab calls because setMnemonicAt needs an existing tab
		// index. Keys 1 and 2 select the first and second tab.
		pane.setMnemonicAt( 0, KeyEvent.VK_1 );
		pane.setMnemonicAt( 1, KeyEvent.VK_2 );

		/* HTTP Tab */
		JPanel p1 = pPanel;
		ProxyDialog _this2 = _this;
		final JPanel panel = new JPanel();
		panel.setSize( 390, 220 );
		// A null layout means every child needs explicit bounds, and nothing moves or grows when
		// the dialog is resized.
		panel.setLayout( null );
		p1.add( panel, BorderLayout.CENTER );

		final JPanel panel2 = _this2.createGroupPanel( 2, Messages.getInstance().getString("TTL_HTTP_PROXY"));
		// The group box spans x 10 to 390 and y 10 to 145 inside its parent.
		panel2.setBounds( 10, 10, 380, 135 );
		panel2.setLayout( null );
		panel.add( panel2 );

		final JLabel label = new JLabel(Messages.getInstance().getString("LBL_PROXY_HOST")+":");
		final JLabel label2 = new JLabel(Messages.getInstance().getString("LBL_PROXY_PORT")+":");
		final JLabel label3 = new JLabel(Messages.getInstance().getString("LBL_USER_ID")+":");
		final JLabel label4 = new JLabel(Messages.getInstance().getString("LBL_ENC_PASSWORD")+":");

		// Rows are 25 pixels apart, starting at y 25: 25, 50, 75 and 100, each 20 high. The last
		// row therefore ends at 120, inside the 135-high group box.
		label.setBounds( 10, 25, 100, 20 );
		label2.setBounds( 10, 50, 100, 20 );
		label3.setBounds( 10, 75, 100, 20 );
		label4.setBounds( 10, 100, 100, 20 );

		// Inputs start at x 110, right after the 100-wide labels at x 10. The password input is
		// 100 wide instead of 200.
		_this2.hostField.setBounds( 110, 25, 200, 20 );
		_this2.portField.setBounds( 110, 50, 200, 20 );
		_this2.userField.setBounds( 110, 75, 200, 20 );
		_this2.passwordField.setBounds( 110, 100, 100, 20 );

		panel2.add( label );
		panel2.add( label2 );
		panel2.add( label3 );
		panel2.add( label4 );
		panel2.add( _this2.hostField );
		panel2.add( _this2.portField );
		panel2.add( _this2.userField );
		panel2.add( _this2.passwordField );

		/* Additional options tab */
		JPanel panel3 = aPanel;
		ProxyDialog _this3 = _this;

		final JPanel panel4 = new JPanel();
		panel4.setSize( 390, 220 );
		panel4.setLayout( null );
		panel3.add( panel4, BorderLayout.CENTER );

		final JPanel panel5 = _this3.createGroupPanel( 2, Messages.getInstance().getString("TTL_ADDITIONAL_OPTIONS"));
		panel5.setBounds( 10, 10, 380, 135 );
		panel5.setLayout( null );
		panel4.add( panel5 );

		final JLabel label8 = new JLabel(Messages.getInstance().getString("LBL_TEMP_FILE_PATH")+":");
		
		// The temp path label and field share the first row at y 25, and the three checkboxes fill
		// rows 50, 75 and 100 at 280 wide.
		label8.setBounds( 10, 25, 100, 20 );
		_this3.summarizedReportsBox.setBounds( 10, 50, 280, 20 );
		_this3.disableServerToClientBox.setBounds( 10, 75, 280, 20 );
		_this3.manualEmailBox.setBounds( 10, 100, 280, 20 );
		_this3.tempPathField.setBounds(110,25,200,20);
		panel5.add( label8 );
		panel5.add( _this3.summarizedReportsBox );
		panel5.add( _this3.disableServerToClientBox );
		panel5.add( _this3.manualEmailBox );
		panel5.add( _this3.tempPathField );

		/* Button Panel */
		buttonPanel.setSize( 390, 70 );
		buttonPanel.setBorder( new BevelBorder( BevelBorder.RAISED ) );
		// The default FlowLayout of JPanel centers the two 120 by 30 buttons in one row.
		JButton okButton = new JButton(Messages.getInstance().getString("BTN_OK"));
		JButton cancelButton = new JButton(Messages.getInstance().getString("BTN_CANCEL"));
		okButton.setPreferredSize( new Dimension( 120, 30 ));
		cancelButton.setPreferredSize( new Dimension( 120, 30 ));
		setButtonIcon( okButton, "images/save.gif" );
		setButtonIcon( cancelButton, "images/cross.gif" );

		buttonPanel.add( okButton );
		buttonPanel.add( cancelButton );
		
		// Cancel button
		cancelButton.addActionListener( new ProxyCancelAction(_this) );
		
		// Save button
		okButton.addActionListener( new ProxyOkAction(_this) );

		/* Add everything to main panel */

		_this3 = _this;
		// Content is added only now, after the constructor's pack, so the window keeps the size
		// taken from mainPanel's preferred size.
		_this3.mainPanel.add( pane, BorderLayout.CENTER );
		_this3.mainPanel.add( buttonPanel, BorderLayout.SOUTH );

		/* Populate fields */
		ProxyDialog _this4 = _this;
		// set the proxy text here
		hostField.setText(ClientConfig.getInstance().getProxyHost());
		// Loading happens after the layout is built and before setVisible, because the modal
		// setVisible does not return until the dialog closes.
		_this4.portField.setText(ClientConfig.getInstance().getProxyPort());
		_this4.userField.setText(ClientConfig.getInstance().getProxyUser());
		_this4.passwordField.setText(ClientConfig.getInstance().getProxyPassword());
		
		_this4.hostField.setToolTipText(Messages.getInstance().getString("TTP_LBL_PROXY_HOST"));
		_this4.portField.setToolTipText(Messages.getInstance().getString("TTP_LBL_PROXY_PORT"));
		_this4.userField.setToolTipText(Messages.getInstance().getString("TTP_LBL_PROXY_USER"));
		_this4.passwordField.setToolTipText(Messages.getInstance().getString("TTP_LBL_PROXY_PASSWORD"));
		
		// set the check box values here
		_this4.disableServerToClientBox.setSelected(ClientConfig.getInstance().isServerToClientDisabled());
		// Checkbox states and the temp path come from the same ClientConfig instance that b()
		// later writes to.
		_this4.manualEmailBox.setSelected(ClientConfig.getInstance().isManualEmail());
		_this4.summarizedReportsBox.setSelected(ClientConfig.getInstance().isSummarizedReports());
		_this4.tempPathField.setText(ClientConfig.getInstance().getTempFilePath());
		// A blank or whitespace-only temp path shows the JVM temp directory instead, so saving
		// writes that directory back to ClientConfig.
		if(_this4.tempPathField.getText().trim().length() == 0) {
			_this4.tempPathField.setText(System.getProperty("java.io.tmpdir"));
		}
		setVisible( true );

		return true;
	}
	
	/**
	 * Saves the dialog into ClientConfig. It returns false, saving nothing, if the port is not empty
	 * and does not parse as an int. An empty port is allowed. Leading or trailing spaces make the
	 * parse fail.
	 */
	final boolean b()
	{
		try
		{
			// Only a non-empty port is parsed. "8080" passes, an empty field skips the check,
			// "80a" throws NumberFormatException, and "2147483648" overflows int and throws as
			// well.
			if( portField.getText().length() > 0 ) {
				// The parsed value is discarded; the port is stored later as the text that was
				// typed.
				Integer.parseInt( portField.getText());
			} 
		}
		catch( Exception e )
		{
			// Returning before any setter runs leaves ClientConfig untouched, so a bad port never
			// leads to a partial save.
			CommonUtils.showError( this, "Proxy port must be a valid integer");
			return false;
		}

		// Every setter runs before the single save call, so save sees the values from both tabs
		// together.
		ClientConfig.getInstance().setSummarizedReports(this.summarizedReportsBox.isSelected());
		ClientConfig.getInstance().setManualEmail(this.manualEmailBox.isSelected());
		ClientConfig.getInstance().setServerToClientDisabled(this.disableServerToClientBox.isSelected());
		ClientConfig.getInstance().setTempFilePath(this.tempPathField.getText());
		
		ClientConfig.getInstance().setProxyHost( hostField.getText());
		// The port is passed on as text, exactly as typed, including an empty string.
		ClientConfig.getInstance().setProxyPort( portField.getText());
		ClientConfig.getInstance().setProxyUser( userField.getText());
		// getPassword returns a char array, which is turned into a String for ClientConfig.
		ClientConfig.getInstance().setProxyPassword( new String( passwordField.getPassword()));
		
		ClientConfig.getInstance().save();

		return true;
	}
}
