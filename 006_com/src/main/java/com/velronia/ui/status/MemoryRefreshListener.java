/*
 * Refreshes a MemoryStatusPanel's bar and size label from the Runtime memory figures on each
 * action event, reusing the panel's shared text buffer for both strings.
 */
package com.velronia.ui.status;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class MemoryRefreshListener implements ActionListener {
	
	private MemoryStatusPanel panel;
	
	/**
	 * Constructs a listener that refreshes the memory figures of the given panel.
	 */
	MemoryRefreshListener ( final MemoryStatusPanel panel ) {
		this.panel = panel;
	}
	
    public final void actionPerformed(ActionEvent evt) {
        long total = Runtime.getRuntime().totalMemory();
        long free = Runtime.getRuntime().freeMemory();        
        panel.text.setLength( 0 );
        // With 64 MiB total and 16 MiB free, the bar reads 25%, its maximum is 65536 and its value
        // is 16384, and the label reads "allocated 65 MB" after integer division by 1024000.
        panel.text.append( (int)( 100 * free / total ) ).append( "% " ).append( panel.freeText );
        panel.memoryBar.setMaximum ( (int)(total / 1024) );
        int curAvail = ((int)(free/1024));
        panel.memoryBar.setValue ( curAvail );
        panel.memoryBar.setString( panel.text.toString() );
        panel.text.setLength( 0 );
        panel.text.append( panel.allocatedText ).append( " " ).
        	append( (int)(total / 1024000) ).append( " MB" );
        panel.sizeLabel.setText ( panel.text.toString() );
    }
    
}
