/*
 * Modal dialog that asks how to restore a selected folder: in place, or into another folder as of
 * a number of days back, optionally recursive. The constructor only sizes the empty content panel.
 * show stores the RestoreOptions, builds the options and button panels, then blocks in setVisible
 * until the restore or cancel listener sets confirmed and hides the dialog. The radio, key and
 * browse listeners call back into updateFieldStates, computeRestoreTime and folderField. After the
 * dialog closes, a confirmed choice is copied into the RestoreOptions.
 */
package com.velronia.syncrify.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.io.File;

import javax.swing.AbstractButton;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.SoftBevelBorder;
import javax.swing.border.TitledBorder;

import com.velronia.archive.CommonUtils;
import com.velronia.commons.util.OsDetector;
import com.velronia.logging.ActivityLog;

/**
 * App to restore multiple files to a given date.
 */
public final class RestoreByDaysDialog extends JDialog {
	
	/**
	 * Extra pixels added to widths outside Windows; for example the content panel is 400 + 40 * 3
	 * = 520 wide there and 400 on Windows.
	 */
	private static int 			indent 				= OsDetector.isWindows()? 0 : 40;
	private JButton				restoreButton;
	private JCheckBox 			recursiveCheckBox 	= new JCheckBox( Messages.getInstance().getString( "LBL_RECURSIVE" ));
	private EmptyBorder 		emptyBorder 		= new EmptyBorder( 5, 5, 5, 5 );
	private JLabel				daysLabel;
	private JLabel				statusLabel			= new JLabel();

	private Border 				panelBorder			= new CompoundBorder( new SoftBevelBorder( SoftBevelBorder.LOWERED ), new EmptyBorder( 5, 5, 5, 5 ));

	private JPanel 				contentPanel 		= new JPanel();
	/**
	 * Set true by RestoreByDaysListener and false by CancelListener2; show reads it after the
	 * modal wait ends.
	 */
	protected boolean 			confirmed = false;
	/**
	 * Supplied by show; updateFieldStates reads it, so it must be set before any call there.
	 */
	private RestoreOptions		restoreTarget;

	private JRadioButton 		restoreToFolderRadio = new JRadioButton( Messages.getInstance().getString( "CHK_RESTORE_TO_ANOTHER_FOLDER" ));
	private JRadioButton 		replaceOriginalRadio = new JRadioButton( Messages.getInstance().getString( "CHK_REPLACE_ORIGINAL" ));

	private JTextField 			daysField 			= new JTextField();
	/**
	 * Package-visible so BrowseListener can write the chosen folder into it.
	 */
	protected JTextField 		folderField 		= new JTextField();
	
	
	/**
	 * Constructor
	 */
	public RestoreByDaysDialog( JFrame parent ) {
		// Modal, so setVisible(true) in show does not return until the dialog is hidden.
		super( parent, true );
		getContentPane().add( contentPanel );

		/**
		 * Set the size
		 */
		contentPanel.setPreferredSize( new Dimension( 400 + indent * 3, 275 ));
		contentPanel.setLayout( new BorderLayout( ));

		setTitle( Messages.getInstance().getString( "PPM_RESTORE_SELECTED_FOLDER" ));
		pack();
		setLocationRelativeTo( parent ); //Position it in the middle of the parent
	}



	/**
	 * Set the icon for the given button
	 */
	private void setButtonIcon( AbstractButton button, String imgageFile ) {
		try {
			// getResource gives null for a missing image and the resulting exception is caught
			// below, so the button keeps only its text and a warning is logged.
			button.setIcon( new ImageIcon( getClass().getClassLoader().getResource( imgageFile )));
		} catch ( Throwable t ) { 
			ActivityLog.log( ActivityLog.WARN, this, "Error loading " + imgageFile + " file" ); 
		}
		
	}


	
	
	
	/**
	 * Build panel that shows backup options
	 */
	private JPanel buildOptionsPanel() {
		JPanel panel = new JPanel();
		
		/**
		 * Create the titled panel and place the options inside it
		 * using absolute positioning
		 */
		String title = Messages.getInstance().getString( "TTL_ADDITIONAL_OPTIONS" );
		panel.setLayout( new BoxLayout( panel, BoxLayout.X_AXIS ));
		panel.setAlignmentY( Component.TOP_ALIGNMENT );
		panel.setAlignmentX( Component.LEFT_ALIGNMENT );
		panel.setBorder( new CompoundBorder( new TitledBorder( null, title, TitledBorder.LEFT, TitledBorder.TOP ), emptyBorder ));
		panel.setBounds( 10, 10, 375 + indent * 3, 200 );
		// The null layout set last replaces the BoxLayout, so each child is placed by its own
		// setBounds call.
		panel.setLayout( null );

		daysLabel = new JLabel( Messages.getInstance().getString( "LBL_NUM_DAYS_TO_GO_BACK" ));
		daysLabel.setBounds( 10, 90, 150 + indent, 20 );

		JButton browseButton = new JButton( Messages.getInstance().getString( "BTN_BROWSE" ));
		setButtonIcon( browseButton, "images/browse.gif" );

		replaceOriginalRadio.setBounds( 8, 20, 360, 20 );
		restoreToFolderRadio.setBounds( 8, 40, 360, 20 );

		folderField.setBounds( 10, 60, 250 + indent, 20 );
		browseButton.setBounds( 265 + indent, 60, 90 + indent, 25 );
		
		daysField.setBounds( 10, 110, 60 + indent, 20 );
		
		JLabel whatIsThis = new JLabel( "<html><u><b>" + Messages.getInstance().getString( "LBL_WHAT_IS_THIS" ) + "</b></u></html>" );
		whatIsThis.setCursor( Cursor.getPredefinedCursor( Cursor.HAND_CURSOR ));
		whatIsThis.addMouseListener( new WhatIsThisListener( this ));
		whatIsThis.setForeground( Color.BLUE );
		whatIsThis.setToolTipText( Messages.getInstance().getString( "TTP_LBL_CLICK_FOR_MORE_INFO" ));
		whatIsThis.setBounds( 80 + indent, 110, 100 + indent, 20 );
		statusLabel.setBounds( 10, 130, 200 + indent, 20 );
		recursiveCheckBox.setBounds( 10, 160, 150 + indent, 20 );
		
		panel.add( replaceOriginalRadio );
		panel.add( restoreToFolderRadio );
		panel.add( folderField );
		panel.add( browseButton );
		panel.add( daysLabel );
		panel.add( daysField );
		panel.add( whatIsThis );
		panel.add( statusLabel );
		panel.add( recursiveCheckBox );
		
		/**
		 * Only one can be true
		 */
		ButtonGroup group = new ButtonGroup();
		group.add( replaceOriginalRadio );
		group.add( restoreToFolderRadio );
		// The other-folder option starts selected, so the folder and days fields start enabled.
		restoreToFolderRadio.setSelected( true );
		
		AbstractButton[] btns = { replaceOriginalRadio, restoreToFolderRadio };
		
		RadioChangeListener listener = new RadioChangeListener( this ); 
		for (int i = 0; i < btns.length; i++) btns[ i ].addActionListener( listener );

		browseButton.addActionListener( new BrowseListener( this, this ));
		
		
		// Initial value 3.5 days; updateFieldStates, run later in show, overwrites it with 0 or
		// the disabled text.
		daysField.setText( "3.5" );
		// Fills statusLabel before any key is typed.
		computeRestoreTime();
		// Each key release recomputes the target time shown in statusLabel.
		daysField.addKeyListener( new DaysKeyListener( this ));
	
		return panel;
	}



	/**
	 * Show it on the screen
	 */
	public final boolean show( RestoreOptions restoreTarget ) {
		
		// Stored first because updateFieldStates, called below and from the radio listener, reads
		// it.
		this.restoreTarget = restoreTarget;
		
		// The main data panel
		JPanel mainPanel = new JPanel();
		
		// Button Panel
		JPanel btnPanel = new JPanel();
		btnPanel.setSize( 25 + indent * 3, 70 );
		btnPanel.setBorder( new BevelBorder( BevelBorder.RAISED ));
		restoreButton 			= new JButton( Messages.getInstance().getString( "BTN_RESTORE" ));
		JButton cancelButton 	= new JButton( Messages.getInstance().getString( "BTN_CANCEL" ));
		restoreButton.setPreferredSize( new Dimension( 120, 30 ));
		cancelButton.setPreferredSize( new Dimension( 120, 30 ));
		
		setButtonIcon( restoreButton, "images/save.gif" );
		setButtonIcon( cancelButton, "images/cross.gif" );
		
		btnPanel.add( restoreButton );
		btnPanel.add( cancelButton );
		cancelButton.addActionListener( new CancelListener2( this ));
		restoreButton.addActionListener( new RestoreByDaysListener( this ));

		// Create Panel
		mainPanel.setSize( 390 + indent * 3, 310 );
		// Null layout, so the options panel keeps the 10,10 bounds given in buildOptionsPanel.
		mainPanel.setLayout( null );
		contentPanel.add( mainPanel, BorderLayout.CENTER );
		contentPanel.add( btnPanel, BorderLayout.SOUTH );
	
		// Building the options panel here creates daysLabel, which updateFieldStates uses next.
		mainPanel.add( buildOptionsPanel() );
		
		// Suggests a folder beside the original that does not exist yet, such as name_2 when
		// name_1 is taken.
		folderField.setText( uniqueBackupName( restoreTarget.getOriginalFolderPath() ));
		recursiveCheckBox.setSelected( true );

		updateFieldStates();
		restoreButton.requestFocus();
		// Blocks until a button listener or the window close hides the dialog; closing through the
		// frame leaves confirmed false as initialised.
		setVisible( true );

		// information is returned to the caller through this object
		if ( confirmed ) { 
			// Only the other-folder choice passes a path and a point in time; the original
			// location gets an empty path and time 0, which computeRestoreTime also uses to mean
			// now.
			if ( restoreToFolderRadio.isSelected()) {
				restoreTarget.setRestoreFolderPath( folderField.getText());
				// Recomputed from the field text at confirmation, so the time is measured from
				// when the button was pressed.
				restoreTarget.setDateToGoBack( computeRestoreTime());
				restoreTarget.setRestoreFolderChanged( true ); // Another location
			} else {
				restoreTarget.setRestoreFolderPath( "" );
				restoreTarget.setDateToGoBack( 0L );
				restoreTarget.setRestoreFolderChanged( false ); // Original location
			}
			// Recursion is copied for either choice.
			restoreTarget.setRecursive( recursiveCheckBox.isSelected());
		}

		return confirmed;
	}

	
	
	
	/**
	 * Update the states of the checkboxes and fields
	 */
	final void updateFieldStates() {

		// The folder can be edited only when restoring to another folder.
		folderField.setEnabled( restoreToFolderRadio.isSelected());

		// Number of days field
		if ( restoreTarget.isVersioningEnabled() ) {
			// With versioning on, every radio change resets the days field to 0, and the field,
			// its label and the status line follow the other-folder choice.
			daysField.setText( "0" ); // Means now by default
			daysField.setEnabled( restoreToFolderRadio.isSelected());
			daysLabel.setEnabled( restoreToFolderRadio.isSelected());
			statusLabel.setEnabled( restoreToFolderRadio.isSelected());
		} else {
			// Without versioning the field shows a message instead of a number; it does not parse,
			// so computeRestoreTime treats it as 0.
			daysField.setText( Messages.getInstance().getString( "LBL_SCHED_TYPE_DISABLED" ));
			daysField.setEnabled( false );
			daysLabel.setEnabled( false );
		}
	}


	
	/**
	 * Find a unique file name beginning the the given name by appending a counter to it.
	 * @param name
	 * @return a unique name as mentioned in the comments
	 */
	private static String uniqueBackupName( String name ) {
		// Tries suffixes 1 to 999 in order and returns the absolute path of the first that does
		// not exist.
		for( int i = 1; i < 1000; i++ ) {
			File f = new File( name + "_" + i );
			if ( ! f.exists()) {
				return f.getAbsolutePath();
			}
		}
		// If all 999 exist, the name with suffix 1000 is returned unchecked and not made absolute.
		return name + "_" + 1000;	
	}
	
	
	

	/**
	 * Read the days to go back field
	 */
	final long computeRestoreTime() {

		// Stays 0 when the text is not a number, such as the disabled message.
		double days = 0;
		try { 
			days = Double.parseDouble( daysField.getText());
		} catch ( NumberFormatException nfe ) {}
		
		// Zero days means the current version; the status shows that and 0 is returned.
		if ( days == 0 ) {
			statusLabel.setText( Messages.getInstance().getString( "VDLG_CURRENT" ));
			return 0;
		} else {
			// Days become milliseconds: 3.5 days is 3.5 * 86,400,000 = 302,400,000 ms before now,
			// and the fraction is kept until the cast to long.
			long targetTime = (long) ( System.currentTimeMillis() - (days * 86400000l));
			// The status line shows the resulting date and time so the user sees the restore
			// point.
			statusLabel.setText( CommonUtils.formatDateTime( targetTime ));
			return targetTime;
		}
	}
}
