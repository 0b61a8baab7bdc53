/*
 * Builds a modal dialog over the main frame that shows a base path, explains how to generate the
 * file diff report, and offers a "skip matched files" checkbox that starts selected. The Generate
 * button is wired to GenerateReportListener, which gets the dialog and both buttons, and the Close
 * button to CloseDialogListener. After the dialog closes, a caller reads isConfirmed and
 * isSkipMatchedFiles to learn the user's choice. confirm is the only shown way to set the
 * confirmed flag.
 */
package com.velronia.syncrify.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EtchedBorder;

import com.velronia.ui.widgets.GradientLabel;
import com.velronia.logging.ActivityLog;

/**
 * Dialog box where user enters criteria for File diff report 
 **/
public final class FileDiffReportDialog extends JDialog {

	/**
	 * These labels are resolved once, when the class loads, through the Messages singleton.
	 */
	final static String generateLabel = Messages.getInstance().getString( "BTN_GENERATE_REPORT" );
	final static String abortLabel = Messages.getInstance().getString( "BTN_ABORT" );

	private JCheckBox skipMatchedCheckBox;
	private boolean confirmed = false;

	/**
	 * Constructor 
	 * @param basePath base path shown in the header of the dialog
	 */
	FileDiffReportDialog( String basePath ) {
		// Passing true makes the dialog modal, so setVisible blocks the caller until the dialog
		// closes.
		super( SyncrifyClient.getMainFrame(), "", true );
		setLayout( new BorderLayout() );

		GradientLabel lbl = new GradientLabel();
		lbl.setText( "    " + Messages.getInstance().getFormatted( "LBL_BASE_PATH", basePath ) );
		lbl.setAccentColor( Color.gray );
		lbl.setPreferredSize( new Dimension( 450, 30 ));
		add( lbl, BorderLayout.NORTH );

		JPanel panel = new JPanel();
		// With a null layout each child needs explicit bounds: the header text takes y 0 to 100
		// and the checkbox sits at y 165.
		panel.setLayout( null );
		JLabel howToGenerate = new JLabel() ;
		howToGenerate.setText( "<html>" + Messages.getInstance().getString( "LBL_FILE_DIFF_HEADER") + "</html>");
		howToGenerate.setBounds( 10,0,480,100);

		skipMatchedCheckBox = new JCheckBox( Messages.getInstance().getString( "CHK_SKIP_MATCHED_FILES" )) ;
		skipMatchedCheckBox.setBounds( 10, 165, 480, 25 );
		skipMatchedCheckBox.setToolTipText( Messages.getInstance().getString( "TTP_CHK_SKIP_MATCHED_FILE" ));
		// Matched files are skipped by default unless the user clears the box.
		skipMatchedCheckBox.setSelected( true );

		panel.add( howToGenerate );
		panel.add( skipMatchedCheckBox );
		panel.setBorder( new EtchedBorder());
		add( panel, BorderLayout.CENTER );

		JPanel panel2 = new JPanel();
		final JButton generateBtn = new JButton( generateLabel );
		JButton abortBtn = new JButton( Messages.getInstance().getString( "BTN_CLOSE" ));
		// The listener gets both buttons so it can act on them while a report is generated.
		generateBtn.addActionListener( new GenerateReportListener( this, generateBtn, abortBtn ));
		abortBtn.addActionListener( new CloseDialogListener( this ));
		Dimension dim = new Dimension( 135, 30 );
		generateBtn.setPreferredSize( dim );
		abortBtn.setPreferredSize( dim );
		setButtonIcon( generateBtn, "images/report.gif" );
		setButtonIcon( abortBtn, "images/cross.gif" );

		panel2.add( generateBtn );
		panel2.add( abortBtn );
		add( panel2, BorderLayout.SOUTH );

		setResizable( false );
		setSize( 500, 300 );
		setTitle( Messages.getInstance().getString( "TTL_FILE_DIFF_REPORT" ));
	} // constructor

	/**
	 * Icon Loader method 
	 * @param component button that receives the icon
	 * @param imageFile resource path of the image
	 */
	private void setButtonIcon(AbstractButton component, String imageFile) {
		// Any exception while loading, for example a resource path that does not resolve, leaves
		// the button without an icon and is only logged.
		try {
			ClassLoader loader = getClass().getClassLoader();
			component.setIcon(new ImageIcon( loader.getResource( imageFile )));
		}
		catch ( Exception e ) {
			ActivityLog.log( 30000, this, "Error loading " + imageFile + " file" );
		}
	}

	/**
	 * The confirmed flag starts false and stays false unless this is called.
	 */
	protected final void confirm() {
		confirmed = true;
	}

	public final boolean isConfirmed() {
		return confirmed;
	}

	public final boolean isSkipMatchedFiles() {
		return skipMatchedCheckBox.isSelected();
	}

	protected static void shutdownClient() {
		SyncrifyClient.getMainFrame().shutdown();
	}

} // class
