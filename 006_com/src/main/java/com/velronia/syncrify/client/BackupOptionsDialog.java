/*
 * Shows a modal dialog for four backup options of a ClientProfile and, if the user confirms,
 * writes them back into that profile. The constructor only sizes the empty content panel, sets the
 * title, packs and centres the dialog. showAndConfirm then builds every control with absolute
 * bounds, fills each one from the profile, and blocks in setVisible until the dialog closes.
 * Confirmation arrives through markConfirmed, which sets the confirmed flag that showAndConfirm
 * reads after the dialog returns; the profile is changed only on that path.
 */
package com.velronia.syncrify.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.util.TimeZone;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.SoftBevelBorder;
import javax.swing.border.TitledBorder;

import com.velronia.archive.ZipArchiver;
import com.velronia.logging.Logger2;

/**
 * This dialog displays additional backup options of a profile: the backup type, the time zone,
 * sending e-mail upon error and the use of a local cache.
 */
public final class BackupOptionsDialog extends javax.swing.JDialog {

	/** layout offset varies by platform */
	private static final int layoutOffset = ZipArchiver.isWindows()?0:40;
	private Border outerBorder = new CompoundBorder( new SoftBevelBorder(BevelBorder.LOWERED), new EmptyBorder(5,5,5,5));
	/**
	 * Inner padding, combined with the titled border of the options group in showAndConfirm.
	 */
	private EmptyBorder innerBorder = new EmptyBorder( 5, 5, 5, 5);
	
	private JPanel contentPanel = new JPanel();
	JButton okButton;
	private JComboBox backupTypeCombo;

	private JCheckBox utcCheckBox;
	private JCheckBox emailOnErrorBox;
	private JCheckBox localCacheBox;
	/**
	 * The profile is read to fill the controls and written to when the user confirms, so confirmed
	 * changes land directly in the object the caller passed in.
	 */
	private ClientProfile options;
	/**
	 * Set through markConfirmed and read once setVisible returns; nothing here sets it back to
	 * false.
	 */
	boolean confirmed=false;
	
	/**
	 * Constructor
	 */
	public BackupOptionsDialog(JFrame parent, ClientProfile options) {
		// Modal, so the later setVisible(true) in showAndConfirm blocks until the dialog is
		// hidden.
		super(parent, true);
		this.options = options;
		
		getContentPane().add(contentPanel);
		// The preferred size grows with layoutOffset: 450 by 200 on Windows, and 450 + 40 * 3 =
		// 570 by 200 elsewhere.
		contentPanel.setPreferredSize( new Dimension(450 + layoutOffset * 3, 200));
		contentPanel.setLayout( new BorderLayout());

		setTitle( Messages.getInstance().getString("TTL_ADDITIONAL_OPTIONS"));

		// Packing here sizes the window to the preferred size set above, before any controls
		// exist.
		pack();

		setLocationRelativeTo(parent);
	}

	
	/**
	 * On the specified button, it sets the image based on the file name specified
	 */
	private void setButtonIcon( AbstractButton button, String fileName ) {
		try {
			// ClassLoader.getSystemResource looks the file up on the class path. A missing
			// resource, or any other failure while building the icon, is caught and logged as a
			// warning, and the button is left without an icon.
			button.setIcon( new ImageIcon(ClassLoader.getSystemResource( fileName )));
		} catch ( Exception ex ) {
			Logger2.log(Logger2.WARN, this, "Error loading " + fileName + " file");
		}		
	}
	
	
	/**
	 * Shows the dialog and returns true if the user confirmed the changes; false otherwise
	 */
	public final boolean showAndConfirm() {
		JPanel panel = new JPanel();
		JPanel buttonPanel = new JPanel();
		
		// The options panel has no layout manager (null layout), so every child below is placed
		// with setBounds; widths grow with layoutOffset, which is 0 on Windows and 40 elsewhere.
		panel.setSize( 390 + layoutOffset * 3, 180);
		buttonPanel.setSize( 390 + layoutOffset * 3, 70);

		panel.setLayout(null);
		contentPanel.add( panel, BorderLayout.CENTER);
		contentPanel.add( buttonPanel, BorderLayout.SOUTH);

		// Options panel
		String title = Messages.getInstance().getString("TTL_ADDITIONAL_OPTIONS");
		JPanel encodingPanel = new JPanel();
		encodingPanel.setLayout( new BoxLayout(encodingPanel, BoxLayout.X_AXIS) );
		encodingPanel.setAlignmentY(Box.TOP_ALIGNMENT);
		encodingPanel.setAlignmentX(JComponent.LEFT_ALIGNMENT);
		encodingPanel.setBorder(new CompoundBorder(
				new TitledBorder( null, title, TitledBorder.LEFT, TitledBorder.TOP), innerBorder ));
		// The group box is 430 + 3 * offset wide so it can hold three columns: labels at x 10,
		// controls at x 150 + offset and help links at x 280 + 2 * offset, which is 10, 190 and
		// 360 off Windows.
		encodingPanel.setBounds(10, 10, 430 + layoutOffset * 3, 135);
		encodingPanel.setLayout(null);
		panel.add(encodingPanel);

		JLabel backupTypeLabel = new JLabel( Messages.getInstance().getString("LBL_BACKUP_TYPE") + ":");
		JLabel utcLabel = new JLabel( Messages.getInstance().getString("LBL_SYNC_TIMEZONE") + ":");
		JLabel emailOnErrorLabel = new JLabel( Messages.getInstance().getString("LBL_SEND_EMAIL_UPON_ERROR") + ":");
		JLabel localCacheLabel = new JLabel( Messages.getInstance().getString("LBL_USE_LOCAL_CACHE") + ":" );
		backupTypeLabel.setBounds(10, 25, 140 + layoutOffset, 20);
		utcLabel.setBounds(10, 50, 140 + layoutOffset, 20);
		emailOnErrorLabel.setBounds(10, 75, 140 + layoutOffset, 20);
		localCacheLabel.setBounds(10, 100, 140 + layoutOffset, 20);
		
		// Help
		JLabel backupTypeHelp = new JLabel("<html><u><b>" + Messages.getInstance().getString("LBL_WHAT_IS_THIS") + "</b></u></html>");
		// Each "what is this" label acts as a link: it has a hand cursor, blue underlined bold
		// HTML text, and a mouse listener that receives this dialog.
		backupTypeHelp.setCursor( Cursor.getPredefinedCursor( Cursor.HAND_CURSOR));
		backupTypeHelp.addMouseListener(new BackupTypeHelpClickListener( this ));
		backupTypeHelp.setForeground(Color.blue);
		backupTypeHelp.setToolTipText( Messages.getInstance().getString("TTP_LBL_CLICK_FOR_MORE_INFO"));

		JLabel utcHelp = new JLabel("<html><u><b>" + Messages.getInstance().getString("LBL_WHAT_IS_THIS") + "</b></u></html>");
		utcHelp.setCursor( Cursor.getPredefinedCursor( Cursor.HAND_CURSOR));
		utcHelp.addMouseListener(new SyncTimeZoneHelpClickListener( this ));
		utcHelp.setForeground(Color.blue);
		utcHelp.setToolTipText( Messages.getInstance().getString("TTP_LBL_CLICK_FOR_MORE_INFO"));

		JLabel sendEmailHelp = new JLabel("<html><u><b>" + Messages.getInstance().getString("LBL_WHAT_IS_THIS") + "</b></u></html>");
		sendEmailHelp.setCursor( Cursor.getPredefinedCursor( Cursor.HAND_CURSOR));
		sendEmailHelp.addMouseListener(new SendEmailHelpClickListener( this ));
		sendEmailHelp.setForeground(Color.blue);
		sendEmailHelp.setToolTipText( Messages.getInstance().getString("TTP_LBL_CLICK_FOR_MORE_INFO"));

		JLabel localCacheHelp = new JLabel("<html><u><b>" + Messages.getInstance().getString("LBL_WHAT_IS_THIS") + "</b></u></html>");
		localCacheHelp.setCursor( Cursor.getPredefinedCursor( Cursor.HAND_CURSOR));
		localCacheHelp.addMouseListener(new FolderCacheHelpClickListener( this ));
		localCacheHelp.setForeground(Color.blue);
		localCacheHelp.setToolTipText( Messages.getInstance().getString("TTP_LBL_CLICK_FOR_MORE_INFO"));

		// Options
		String[] list = new String[] {
			Messages.getInstance().getString("LBL_BT_USE_RSYNC"),
			Messages.getInstance().getString("LBL_BT_NO_RSYNC"),
			Messages.getInstance().getString("LBL_BT_SMART_BACKUP")
		};
		// The order of the entries matters because the selected index plus one is saved as the
		// backup type: entry 0 maps to type 1, entry 1 to type 2 and entry 2 to type 3.
		this.backupTypeCombo = new JComboBox(list);
		this.utcCheckBox = new JCheckBox("");
		this.emailOnErrorBox = new JCheckBox("");
		this.localCacheBox = new JCheckBox("");

		this.backupTypeCombo.setBounds(150 + layoutOffset, 25, 125 + layoutOffset, 20);
		this.utcCheckBox.setBounds(150 + layoutOffset, 50, 125 + layoutOffset, 20);
		this.emailOnErrorBox.setBounds(150 + layoutOffset, 75, 125 + layoutOffset, 20);
		this.localCacheBox.setBounds(150 + layoutOffset, 100, 125 + layoutOffset, 20);

		backupTypeHelp.setBounds(280 + layoutOffset + layoutOffset, 25, 130 + layoutOffset, 20);
		utcHelp.setBounds(280 + layoutOffset + layoutOffset, 50, 130 + layoutOffset, 20);
		sendEmailHelp.setBounds(280 + layoutOffset + layoutOffset, 75, 130 + layoutOffset, 20);
		localCacheHelp.setBounds(280 + layoutOffset + layoutOffset, 100, 130 + layoutOffset, 20);

		encodingPanel.add(backupTypeLabel);
		encodingPanel.add(utcLabel);
		encodingPanel.add(emailOnErrorLabel);
		encodingPanel.add(localCacheLabel);
		encodingPanel.add(this.backupTypeCombo);
		encodingPanel.add(this.utcCheckBox);
		encodingPanel.add(this.emailOnErrorBox);
		encodingPanel.add(this.localCacheBox);
		encodingPanel.add(backupTypeHelp);
		encodingPanel.add(utcHelp);
		encodingPanel.add(sendEmailHelp);
		encodingPanel.add(localCacheHelp);

		buttonPanel.setBorder( new BevelBorder(BevelBorder.RAISED));
		this.okButton = new JButton( Messages.getInstance().getString("BTN_OK"));
		JButton cancelButton = new JButton( Messages.getInstance().getString("BTN_CANCEL"));
		okButton.setPreferredSize( new Dimension( 120, 30));
		cancelButton.setPreferredSize( new Dimension( 120, 30));
		setButtonIcon( this.okButton, "images/save.gif");
		setButtonIcon( cancelButton, "images/cross.gif");
		buttonPanel.add(this.okButton);
		buttonPanel.add(cancelButton);

		cancelButton.addActionListener( new CloseOwnerListener(this));
		this.okButton.addActionListener( new ConfirmCloseListener( this ) );

		// A single listener instance is shared by all four controls, so a change in any of them
		// reaches the same handler.
		EnableRadioListener actionListener = new EnableRadioListener(this);
		this.localCacheBox.addActionListener( actionListener );
		this.utcCheckBox.addActionListener( actionListener );
		this.emailOnErrorBox.addActionListener( actionListener );
		this.backupTypeCombo.addActionListener( actionListener );
		
		// Maps the stored type back to an index: 3 gives 2, 2 gives 1, and any other value, such
		// as 1 or 0, gives 0. A stored 0 is therefore saved back as 1 if the user confirms.
		if ( this.options.getBackupType() == 3 ) {
			backupTypeCombo.setSelectedIndex(2);
		} else if ( this.options.getBackupType() == 2 ) {
			backupTypeCombo.setSelectedIndex(1);			
		} else {
			backupTypeCombo.setSelectedIndex(0);
		}
		
		// The time zone box is ticked only when the stored offset is exactly 0.
		utcCheckBox.setSelected( this.options.getTimeZoneOffset() == 0 );
		this.emailOnErrorBox.setSelected( this.options.getEmailFlag() == ClientConfig.E_ON_BACKUP_ERROR );
		this.localCacheBox.setSelected( this.options.isUseClientCache() );
		
		// Set OK button disabled
		this.okButton.setEnabled(false);
		
		// OK starts disabled. Because the dialog is modal, this call blocks, and everything after
		// it runs once the dialog is closed.
		setVisible( true );
		
		// Without confirmation the profile is left untouched and false is returned.
		if ( this.confirmed ) {
			this.options.setBackupType(this.backupTypeCombo.getSelectedIndex() + 1);

			if ( this.utcCheckBox.isSelected()) {
				this.options.setTimeZoneOffset( 0 );
			} else {
				// A previous offset of -1 is replaced with the present time zone offset
				if ( this.options.getTimeZoneOffsetAtCreate() == -1 ) {
					// With no creation offset recorded (-1), unticking stores the machine's
					// current offset in milliseconds, including daylight saving; one hour east of
					// UTC gives 3600000. On a machine at UTC this is 0, so the box shows as ticked
					// next time.
					this.options.setTimeZoneOffset( TimeZone.getDefault().getOffset( System.currentTimeMillis()) );
				} else {
					this.options.setTimeZoneOffset( this.options.getTimeZoneOffsetAtCreate() );
				}
			}
			
			if ( this.emailOnErrorBox.isSelected()) {
				// The e-mail flag becomes either ClientConfig.E_ON_BACKUP_ERROR or 0, so any other
				// flag the profile held before is replaced.
				this.options.setEmailFlag( ClientConfig.E_ON_BACKUP_ERROR );
			} else {
				this.options.setEmailFlag( 0 );
			}
			
			this.options.setUseClientCache(this.localCacheBox.isSelected());
			

		}
		return confirmed;
	}	

	/**
	 * Marks the changes as confirmed by the user
	 */
	final void markConfirmed(boolean flag) {
		this.confirmed = true;
	}
}
