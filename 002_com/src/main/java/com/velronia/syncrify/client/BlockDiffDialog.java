/*
 * Modal dialog that receives the results of a block-by-block comparison of one client file with
 * its server copy and shows them as a text report. The data arrives through the BlockDiffListener
 * methods: setters take sizes, timestamps, block counts and delta size, and getUnMatchingBlockList
 * exposes the live list counted as non-matching blocks. milestoneAchived marks the start,
 * server-done and client-done moments, and buildResults then formats everything. Text updates go
 * through helpers that hop onto the Swing event thread, so calls from other threads have their
 * updates queued there.
 */
package com.velronia.syncrify.client;

import app.util.FileUtils2;
import com.velronia.crypto.FileUtils;
import com.velronia.logging.Logger2;
import widgets.ColorBanner;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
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

public final class BlockDiffDialog extends JDialog implements BlockDiffListener {

	/**
	 * Returned as is by getUnMatchingBlockList; each entry counts as one non-matching block and is
	 * listed in the report.
	 */
	private List<Integer> unMatchingBlocks = new ArrayList<Integer>(100);
	/**
	 * The -1 defaults for blockSize and deltaSize show up in the report when their setters were
	 * never called.
	 */
	private int blockSize = -1;
	private JTextArea detailsArea;
	private JLabel statusLabel;
	private File fileOnClient;
	
	private long lmdOnClient = 0;	// last modified
	private long lmdOnServer = 0;
	private long sizeOnClient = 0;
	private long sizeOnServer = 0;
	private long totalBlocks = 0;
	private long deltaSize = -1;
	private long startTime;
	private long serverDoneTime;
	private long clientDoneTime;
	
	public BlockDiffDialog(File _fileOnClient) {
		// Passing true makes the dialog modal, so setVisible(true) blocks the caller until the
		// Close button hides it.
		super(SyncrifyClient.getInstance(), _fileOnClient.getName(), true);
		this.fileOnClient = _fileOnClient;
		
		// Final local reference to this, so the anonymous listener below can reach the dialog.
		final BlockDiffDialog dialog = this;
		
		setLayout (new BorderLayout());
		
		String fileName = dialog.fileOnClient.getName();
		ColorBanner banner = new ColorBanner();
		banner.setText("    " + Messages.getInstance().getFormatted("LBL_BLOCK_DIFF", fileName));
		banner.setBannerColor(Color.gray);
		banner.setPreferredSize(new Dimension (450, 30));
		dialog.add (banner, BorderLayout.NORTH);
		
		JPanel panel = new JPanel();
		panel.setLayout( new BorderLayout());
		JLabel label = new JLabel();
		label.setText ("<html><b>" + Messages.getInstance().getString("LBL_DETAILS") + "</b></html>");
		dialog.detailsArea = new JTextArea ();
		JScrollPane scrollPane = new JScrollPane(dialog.detailsArea, 
				ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, 
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		
		dialog.detailsArea.setText("Analyzing. Please wait..."); 
		dialog.detailsArea.setEditable(false);
		dialog.detailsArea.setLineWrap(true);
		dialog.detailsArea.setWrapStyleWord(true);
		panel.setPreferredSize(new Dimension(480, 300));
		panel.add(label, BorderLayout.NORTH);
		panel.add(scrollPane, BorderLayout.CENTER);
		
		panel.setBorder( new EtchedBorder());
		
		dialog.add (panel, BorderLayout.CENTER);

		JPanel bottomPanel = new JPanel();
		dialog.statusLabel = new JLabel();
		dialog.statusLabel.setText("Analyzing. Please wait...");
		
		bottomPanel.setLayout ( new BorderLayout());
		JButton clsButton = new JButton(Messages.getInstance().getString("BTN_CLOSE"));
		
		clsButton.addActionListener (
				new ActionListener () {
					public final void actionPerformed (ActionEvent ae) {
						// Only hides the dialog; it is not disposed, so the same instance keeps
						// its data and can be shown again.
						dialog.setVisible(false);
					}
				});
		clsButton.setPreferredSize(new Dimension (135, 30));
        setButtonIcon(clsButton, "images/cross.gif");

		JPanel temp2 = new JPanel();		
		temp2.add(clsButton);
		bottomPanel.add(temp2, BorderLayout.CENTER);
		bottomPanel.add(dialog.statusLabel, BorderLayout.SOUTH);
		
		dialog.add(bottomPanel, BorderLayout.SOUTH);
		setResizable(false);
		setSize(500, 400);
	}

    /**
     * If the resource is missing, getResource returns null and the ImageIcon constructor throws.
     * The exception is logged as a warning and the button stays without an icon.
     */
    private void setButtonIcon(AbstractButton button, String iconFile ) {
		try {
			button.setIcon ( new ImageIcon(getClass().getClassLoader().getResource(iconFile)));
		}catch (Exception e ) {
			Logger2.log(Logger2.WARN, this, "Error loading " + iconFile + " file");
		}
	}

    
	/* (non-Javadoc)
	 * @see BlockDiffListener#buildResults()
	 */
	public final void buildResults() {
		StringBuffer buf = new StringBuffer(); 
		String NL = "\r\n";
		buf.append("          File name: ").append (fileOnClient.getName()).append(NL);
		buf.append("     Size on client: ").append(FileUtils2.formatNumber(sizeOnClient)).append(" bytes. (").append(FileUtils2.formatSize(sizeOnClient)).append(")").append(NL);
		buf.append("     Size on server: ").append(FileUtils2.formatNumber(sizeOnServer)).append(" bytes. (").append(FileUtils2.formatSize(sizeOnServer)).append(")").append(NL);
		// Timings need milestones 0, 1 and 2 in that order. With start 1000, server-done 1400 and
		// client-done 1650, the report shows 400 ms for the server and 250 ms for the client. A
		// milestone never reported leaves its time at 0 and yields a negative or oversized value.
		buf.append("Processing time SVR: ").append( serverDoneTime - startTime).append(" ms").append(NL);
		buf.append("Processing time CLI: ").append(clientDoneTime - serverDoneTime).append(" ms").append(NL);
		buf.append("     Time on client: ").append(FileUtils2.formatDate(lmdOnClient)).append(NL);
		buf.append("     Time on server: ").append(FileUtils2.formatDate(lmdOnServer)).append(NL);
		buf.append("       Total blocks: ").append(totalBlocks).append(NL);
		buf.append("         Block size: ").append(blockSize ).append(" bytes").append(NL);
		// Matching blocks are derived, not reported: 10 total blocks with an unmatched list of [2,
		// 7] give 8 matching and 2 non-matching, and the list prints as (2, 7).
		buf.append("    Matching blocks: ").append(totalBlocks - unMatchingBlocks.size()).append(NL);
		buf.append("Non-matching blocks: ").append(unMatchingBlocks.size()).append(NL);
		buf.append("         Delta size: ").append(FileUtils2.formatNumber(deltaSize)).append(" bytes").append(NL);
		
		if ( unMatchingBlocks.size() > 0 ) {
			buf.append(NL).append("(");
			for ( int loop = 0; loop < unMatchingBlocks.size(); loop++ ){
				if ( loop == 0 ) buf.append(unMatchingBlocks.get(loop));
				else buf.append(", ").append(unMatchingBlocks.get(loop));
			}
			buf.append(")");
		}
		setDetailsText(buf.toString());
		// A single space rather than an empty string replaces the waiting message while keeping
		// the label's height in the layout.
		setStatusText(" ");
	}
	

	/* (non-Javadoc)
	 * @see BlockDiffListener#displayError(java.lang.String)
	 */
	public final void displayError(final String errorMessage) {
		// Only the details area changes; the status label keeps its "Analyzing" text.
		setDetailsText(errorMessage);
	}

	/* (non-Javadoc)
	 * @see BlockDiffListener#getUnMatchingBlockList()
	 */
	public final List<Integer> getUnMatchingBlockList() {
		// Returns the field itself, not a copy, so entries added by the caller are what
		// buildResults counts.
		return unMatchingBlocks;
	}
	
	/* (non-Javadoc)
	 * @see BlockDiffListener#setBlockSize(int)
	 */
	public final void setBlockSize(int blockSize) {
		this.blockSize = blockSize;
	}

	/* (non-Javadoc)
	 * @see BlockDiffListener#setDeltaSize(long)
	 */
	public final void setDeltaSize(long deltaSize) {
		this.deltaSize = deltaSize;
	}

	/* (non-Javadoc)
	 * @see BlockDiffListener#setLMDOnClient(long)
	 */
	public final void setLMDOnClient(long lmdOnClient) {
		this.lmdOnClient = lmdOnClient;
	}

	/* (non-Javadoc)
	 * @see BlockDiffListener#setLMDOnServer(long)
	 */
	public final void setLMDOnServer(long lmdOnServer) {
		this.lmdOnServer = lmdOnServer;
	}

	/* (non-Javadoc)
	 * @see BlockDiffListener#setSizeOnClient(long)
	 */
	public final void setSizeOnClient(long sizeOnClient) {
		this.sizeOnClient = sizeOnClient;
	}

	/* (non-Javadoc)
	 * @see BlockDiffListener#setSizeOnServer(long)
	 */
	public final void setSizeOnServer(long sizeOnServer) {
		this.sizeOnServer = sizeOnServer;
	}

	/* (non-Javadoc)
	 * @see BlockDiffListener#setTotalBlocks(int)
	 */
	public final void setTotalBlocks (int totalBlocks) {
		this.totalBlocks = totalBlocks;
	}

	
	/**
	 * Swing components are touched only on the event dispatch thread. The update runs at once when
	 * already there and is otherwise queued with invokeLater, so the text may appear after this
	 * method returns.
	 */
	private void setDetailsText (final String msg) {
		Runnable r = new Runnable() {
			public final void run() {
			detailsArea.setText(msg);	
			}
		};
		
		if ( SwingUtilities.isEventDispatchThread()) {
			r.run();
		}else {
			SwingUtilities.invokeLater(r);
		}
	}
	
	/**
	 * Public entry for status text, delegating to the same thread-aware helper that buildResults
	 * uses.
	 */
	public final void updateStatus(final String msg) {
		setStatusText(msg);
	}	

	private void setStatusText (final String msg) {
		Runnable r = new Runnable() {
			public final void run() {
			statusLabel.setText(msg);	
			}
		};
		
		if ( SwingUtilities.isEventDispatchThread()) {
			r.run();
		}else {
			SwingUtilities.invokeLater(r);
		}
	}
	
	// 0 = window activated, 1 = server processing complete, 2 = client processing complete
	public final void milestoneAchived(int milestone) {
		// Any milestone other than 0, 1 or 2 is ignored, and calling one twice overwrites the
		// earlier time.
		if ( milestone == 0 ) {
			startTime = System.currentTimeMillis();
			return;
		}
		if ( milestone == 1 ) {
			serverDoneTime = System.currentTimeMillis();
			return;
		}
		
		if ( milestone == 2 ) {
			clientDoneTime = System.currentTimeMillis();
		}
	}
}
