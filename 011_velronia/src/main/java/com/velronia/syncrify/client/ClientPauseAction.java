/*
 * Action listener that calls the client's test method on every action event; the event's details
 * are not used.
 */
package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ClientPauseAction implements ActionListener 
{
    private SyncrifyClient client;

    ClientPauseAction(SyncrifyClient client) 
    {
        this.client = client;
    }
        
    public final void actionPerformed(ActionEvent e) 
    {
        client.test();
    }
}
