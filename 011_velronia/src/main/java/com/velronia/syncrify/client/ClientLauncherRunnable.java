/*
 * Runnable that builds the client window, sets it to exit the program on close, titles it with the
 * build version, sizes and centers it, then shows it.
 */
package com.velronia.syncrify.client;

import javax.swing.JFrame;

import com.velronia.build.BuildInfo;

final class ClientLauncherRunnable implements Runnable
{
    public final void run()
    {
    	final SyncrifyClient frame = new SyncrifyClient();
		frame.setDefaultCloseOperation( JFrame.EXIT_ON_CLOSE );

		frame.setTitle("Syncrify Client - version: " + BuildInfo.getInstance().getVersionString() );
		frame.getContentPane().setPreferredSize( frame.getSize() );
		frame.pack();
		
		// Center Window on Screen
		frame.setLocationRelativeTo(null);  		
		frame.setVisible(true);
    }
}
