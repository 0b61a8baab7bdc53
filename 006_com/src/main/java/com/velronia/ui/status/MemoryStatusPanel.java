/*
 * Lays out a status message on the left and, on the right, a memory bar beside a size label. It
 * then starts a one second Swing timer whose MemoryRefreshListener rewrites those widgets. The
 * package-private fields are read and written by that listener.
 */
package com.velronia.ui.status;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.Timer;

/**
 * Displays the free and allocated memory next to a status message.
 */ 
public final class MemoryStatusPanel extends JPanel {

	private BorderLayout layout = new BorderLayout();
	private JLabel label = new JLabel(); 
	/**
	 * Scratch buffer shared with the listener, which clears it before building each string.
	 */
	StringBuffer text = new StringBuffer( 512 );
	JProgressBar memoryBar = new JProgressBar();   
	private JPanel barPanel = new JPanel();
	private BorderLayout barLayout = new BorderLayout();
	JLabel sizeLabel = new JLabel();   
	private Timer timer = null;
	/**
	 * Words appended after the percentage and before the megabyte figure.
	 */
	String freeText = "free";
	String allocatedText = "allocated";


	
	public MemoryStatusPanel() {   
		super();   
		this.setPreferredSize( new Dimension( 10, 20 ) );   
		try {     
			label.setText(" ");     
			label.setFont( new Font( "Dialog", Font.BOLD, 10 ) );     
			this.setLayout( layout );     
			memoryBar.setPreferredSize( new Dimension( 70, 10 ) );     
			barPanel.setLayout( barLayout );     
			barPanel.setPreferredSize( new Dimension( 180, 14 ) );     
			sizeLabel.setFont( new Font( "Dialog", Font.BOLD, 10 ) );     
			sizeLabel.setText( "    " );     
			this.add( label, BorderLayout.CENTER);     
			this.add( barPanel, BorderLayout.EAST);     
			barPanel.add( memoryBar, BorderLayout.EAST);     
			barPanel.add( sizeLabel, BorderLayout.CENTER);     
			//Build a timer to monitor used and available memory     
			timer = new Timer(1000, new MemoryRefreshListener(this) );     
			timer.start();     
			memoryBar.setStringPainted( true );        
		}    
		catch(Exception e) {
			e.printStackTrace();
		}  
	}
   	
	/**
	* Set the message to be displayed on the status bar
	* @param msg The message
	*/ 
	public final void setMessage( String msg ) {   
		label.setText( msg );   
	}     
	   
}
