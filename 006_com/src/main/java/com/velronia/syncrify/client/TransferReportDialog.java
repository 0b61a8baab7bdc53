/*
 * Modal dialog that shows a text report comparing a file's client and server copies block by
 * block. As a DiffReportCallback it is filled in by the setters, by callers adding entries to the
 * list from getNonMatchingBlocks, and by markTime calls at the start, sent and done points.
 * buildReport then formats all of these values into the details area. Every text update goes
 * through helpers that run on the event dispatch thread directly or queue there, so the report can
 * be fed from a worker thread while the dialog is open.
 */
package com.velronia.syncrify.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;

import com.velronia.archive.CommonUtils;
import com.velronia.logging.Logger2;
import com.velronia.ui.widgets.GradientLabel;

/**
 * Common class for reporting block transfer information
 */
public final class TransferReportDialog extends JDialog implements DiffReportCallback {

	/**
	 * getNonMatchingBlocks hands out this same list, so callers add to it directly, and
	 * buildReport prints the entries in insertion order.
	 */
	private List nonMatchingBlocks = new ArrayList( 100 );
	/**
	 * Block size and delta size stay -1 until their setters are called, and buildReport reports
	 * them as they are.
	 */
	private int blockSize = -1;
	
	JTextArea detailsArea;
	
	JLabel statusLabel;
	private File file;
	private long clientTime = 0;
	private long serverTime = 0;
	private long clientSize = 0;
	private long serverSize = 0;
	private long totalBlocks = 0;
	private long deltaSize = -1;
	/**
	 * Set by markTime; a position that is never marked stays 0.
	 */
	private long startTime, sentTime, doneTime;

	public TransferReportDialog( File file ) {
		// The owner is the application's main window instance, and the modal dialog is titled with
		// the file name.
		super( SyncrifyClient.getInstance(), file.getName(), true );
		
		this.file = file;
		setLayout( new BorderLayout());
		
		// North Panel
		String fileName = file.getName();
		String title = Messages.getInstance().getFormatted( "LBL_BLOCK_DIFF", fileName );  
		
		
		GradientLabel nlb = new GradientLabel();
		nlb.setText("    " + title);
		nlb.setStartColor(Color.gray);
		nlb.setPreferredSize(new Dimension( 450, 30 ));

		add( nlb, "North");
		
		// Center Panel
		JPanel cPanel = new JPanel();
		cPanel.setLayout( new BorderLayout());
		
		JLabel label = new JLabel();
		String boldMessage = "<html><b>" + Messages.getInstance().getString("LBL_DETAILS") + "</b></html>";
		label.setText( boldMessage );
		
		detailsArea = new JTextArea();
		JScrollPane scrollPane = new JScrollPane(detailsArea, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		detailsArea.setText( "Analyzing. Please wait..." );
		detailsArea.setEditable( false );
		
		detailsArea.setLineWrap(true);
		detailsArea.setWrapStyleWord(true);
		
		cPanel.setPreferredSize(new Dimension( 480, 300 ));
		cPanel.add( label, "North" );
		cPanel.add( scrollPane, "Center" );
		cPanel.setBorder(new EtchedBorder());
		add( cPanel, "Center");
		
		// South Panel
		JPanel sPanel = new JPanel();
		statusLabel = new JLabel();
		statusLabel.setText( "Analyzing. Please wait..." );
		sPanel.setLayout( new BorderLayout() );
		
		JButton closeButton = new JButton( Messages.getInstance().getString("BTN_CLOSE"));
		closeButton.addActionListener( new HideDialogListener2( this ));
		closeButton.setPreferredSize( new Dimension( 135, 30 ));
		setButtonIcon( closeButton, "images/cross.gif" );

		JPanel bottomPanel = new JPanel();
		bottomPanel.add(closeButton);
		
		sPanel.add( bottomPanel, "Center" );
		sPanel.add( statusLabel, "South" );

		add( sPanel, "South");
		setResizable( false );
		// A fixed 500 by 400 size is set instead of pack(), so the panels' preferred sizes do not
		// decide the window size.
		setSize(500, 400);
	}


	private void setButtonIcon( AbstractButton button, String imagePath ) {
		try {
			URL imageURL = ClassLoader.getSystemResource(imagePath);
			ImageIcon imageIcon = new ImageIcon( imageURL );
			button.setIcon( imageIcon );
		} catch (Exception e) {
			Logger2.log(Logger2.WARN, this, "Error loading " + imagePath + " file");		
		}
	}


	// Assumed that all of these are set correctly
	public void buildReport() {
		StringBuffer sb = new StringBuffer();
		String CRLF = "\r\n";

		sb.append("          File name: ").append(file.getName()).append(CRLF);
		sb.append("     Size on client: ").append(CommonUtils.formatNumber(clientSize)).append(" bytes. ").append("(").append(CommonUtils.formatByteSize(clientSize)).append(")").append(CRLF);
		sb.append("     Size on server: ").append(CommonUtils.formatNumber(serverSize)).append(" bytes. ").append("(").append(CommonUtils.formatByteSize(serverSize)).append(")").append(CRLF);
		// Server time is sentTime minus startTime, and client time is doneTime minus sentTime:
		// marks at 1000, 1800 and 2300 give 800 ms and 500 ms. A point that was never marked stays
		// 0, and the difference becomes a raw clock value.
		sb.append("Processing time SVR: ").append(sentTime-startTime).append(" ms").append(CRLF);
		sb.append("Processing time CLI: ").append(doneTime-sentTime).append(" ms").append(CRLF);
		
		sb.append("     Time on client: ").append(CommonUtils.formatDateTime(clientTime)).append(CRLF);
		sb.append("     Time on server: ").append(CommonUtils.formatDateTime(serverTime)).append(CRLF);
		sb.append("       Total blocks: ").append(totalBlocks).append(CRLF);
		sb.append("         Block size: ").append(blockSize).append(" bytes").append(CRLF);
		// A derived count: 10 total blocks with 3 listed as non-matching shows 7.
		sb.append("    Matching blocks: ").append(totalBlocks - nonMatchingBlocks.size()).append(CRLF);
		sb.append("Non-matching blocks: ").append(nonMatchingBlocks.size()).append(CRLF);
		sb.append("         Delta size: ").append(CommonUtils.formatNumber(deltaSize)).append(" bytes").append(CRLF);
		
		if (nonMatchingBlocks.size() > 0) {
			// The non-matching entries follow in parentheses, separated by commas, such as (4, 7,
			// 9); nothing is added when the list is empty.
			sb.append(CRLF).append("(");
			for (int i=0; i<nonMatchingBlocks.size(); i++) {
				if (i == 0) {
					sb.append(nonMatchingBlocks.get(i)); 
				} else {
					sb.append(", ").append(nonMatchingBlocks.get(i));
				}
			}

			sb.append(")");
		}

		setDetailsText(sb.toString());
		// Both updates use the same dispatch, so when called from another thread they are queued
		// in order: the details first, then this one.
		updateStatus(" ");
	}


	/**
	 * Sets the details text
	 * @param text
	 */
	public void setDetails(String text) {
		setDetailsText( text );
	}

	public List getNonMatchingBlocks() {
		return nonMatchingBlocks;
	}

	public void setBlockSize(int blockSize) {
		this.blockSize = blockSize;
	}

	public void setDeltaSize(long deltaSize) {
		this.deltaSize = deltaSize;
	}

	public void setClientTime(long clientTime) {
		this.clientTime = clientTime;
	}

	public void setServerTime(long serverTime) {
		this.serverTime = serverTime;
	}

	public void setClientSize(long clientSize) {
		this.clientSize = clientSize;
	}

	public void setServerSize(long serverSize) {
		this.serverSize = serverSize;
	}

	public void setTotalBlocks(int totalBlocks) {
		this.totalBlocks = totalBlocks;
	}

	/**
	 * Updates the details text area
	 */
	private void setDetailsText( String status ) {
		// Runs at once on the event dispatch thread and is otherwise queued with invokeLater, so
		// callers on other threads hand the update to that thread.
		Runnable updateStatusBarText = new StatusTextUpdater( this, status );
		if( SwingUtilities.isEventDispatchThread() ) {
			updateStatusBarText.run();
		} else {
			SwingUtilities.invokeLater( updateStatusBarText );
		}
	}

	/**
	 * Public wrapper for updateStatus()
	 */
	public void setStatus( String status ) {
		updateStatus( status );
	}

	/**
	 * Updates the status label
	 */
	private void updateStatus( String status ) {
		Runnable updateDetailText = new DetailTextUpdater( this, status );
		if( SwingUtilities.isEventDispatchThread() ) {
			updateDetailText.run();
		} else {
			SwingUtilities.invokeLater( updateDetailText );
		}
	}


	// 0 = start, 1 = sent, 2 = done
	@Override
	public void markTime(int timePos) {
		// Each call overwrites the earlier value for its position, and values other than 0, 1 and
		// 2 are ignored.
		if (timePos == 0) { startTime = System.currentTimeMillis(); } else
		if (timePos == 1) { sentTime = System.currentTimeMillis(); } else
		if (timePos == 2) { doneTime = System.currentTimeMillis(); }
	}

}
