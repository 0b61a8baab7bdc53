/*
 * Arranges a bold main label in the center and, to the east, a panel holding an etched detail
 * label beside an empty fixed-width label. Detail text goes through a StatusTextUpdater so the
 * label changes on the event dispatch thread, while main text is set on the calling thread.
 */
package com.velronia.ui.status;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;

/**
 * 
 * Shows a general status message and, at the right, a detailed status message.
 */ 
public final class StatusLabelPanel extends JPanel {

	private BorderLayout layout = new BorderLayout();
	private JLabel mainLabel = new JLabel(); 
	private JLabel barLabel = new JLabel(); 
	private JPanel rightPanel = new JPanel();
	private BorderLayout rightLayout = new BorderLayout();
	/**
	 * Package-private so that StatusTextUpdater can set its text.
	 */
	JLabel detailLabel = new JLabel();   
	
	public StatusLabelPanel() {   
		super();   
		this.setPreferredSize( new Dimension( 10, 20 ) );   
		try {     
			mainLabel.setText(" ");     
			mainLabel.setFont( new Font( "Dialog", Font.BOLD, 10 ) );     
			this.setLayout( layout );     
			// barLabel carries no text; it only reserves 70 pixels at the right edge.
			barLabel.setPreferredSize( new Dimension( 70, 10 ) );     
			rightPanel.setLayout( rightLayout );     
			rightPanel.setPreferredSize( new Dimension( 180, 14 ) );     
			detailLabel.setFont( new Font( "Dialog", Font.BOLD, 10 ) );     
			detailLabel.setText( "    " );     
			this.add( mainLabel, BorderLayout.CENTER);     
			this.add( rightPanel, BorderLayout.EAST);     
			rightPanel.add( barLabel, BorderLayout.EAST);     
			rightPanel.add( detailLabel, BorderLayout.CENTER);     
			detailLabel.setBorder( new EtchedBorder() );
		} catch(Exception e) {
			e.printStackTrace();
		}  
	}
   	
	/**
	* Sets the detailed message to be displayed, on the event dispatch thread.
	*/ 
	public final void setDetailText ( String msg ) {  
		
 		Object detailLabeltextUpdater = new StatusTextUpdater( this, msg); 
 		// On the event dispatch thread the update runs at once. From any other thread invokeLater
 		// queues it, so the text changes only after this call has returned.
 		if (SwingUtilities.isEventDispatchThread()) { 
 			((Runnable)detailLabeltextUpdater).run(); 
 		} else { 
 			SwingUtilities.invokeLater(((Runnable)detailLabeltextUpdater)); 
 		}
	}     
	   
	/**
	* Sets the message to be displayed in the main area.
	*/ 
	public final void setMainText ( String msg ) {  
		
 		mainLabel.setText( msg );   
	}     

	

}
