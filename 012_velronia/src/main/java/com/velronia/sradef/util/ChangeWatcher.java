package com.velronia.sradef.util;

import com.velronia.commons.util.FormatUtil;

/**
 * The class runs as a background thread.  
 * Every ten minutes it checks whether the value of FormatUtil.currentDateString()
 * has changed and notifies its owner if so.
 */
final class ChangeWatcher implements Runnable {

    private EndOfDayTasks owner;
    ChangeWatcher(EndOfDayTasks parent){
        owner = parent;
    }
    
    @Override
    public final void run() {
        while (true){  
            final String now = FormatUtil.currentDateString();
            try { 
                // Wait for 10 minutes before checking it again
                Thread.sleep(10*60*1000);
                // Comparing the value read before the sleep with the one after means a change is
                // noticed up to ten minutes late, and only once per interval.
                if ( now.equals(FormatUtil.currentDateString()) == false){
                    // Value changed, notify the owner
                    owner.executeTasks();
                }
            }
            catch (InterruptedException ie){ return; } // Exit the thread
        }
    }
    
}
