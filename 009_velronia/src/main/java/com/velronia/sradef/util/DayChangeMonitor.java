/*
 * Polls the day string every ten minutes and, when it differs from the one read before the sleep,
 * runs the owner's end-of-day tasks; an interrupt ends the thread.
 */
package com.velronia.sradef.util;

import com.velronia.commons.util.GenericUtils;

final class DayChangeMonitor implements Runnable {

   private EndOfDayTasks owner = null;

   DayChangeMonitor( EndOfDayTasks owner ) {
      this.owner = owner;
   }

   public void run() {
      while(true) {
         String today = GenericUtils.getTodayString();
         try {
            Thread.sleep( 10 * 60 * 1000 );
         } catch (InterruptedException e) {
            return;
         }
         if( !today.equals( GenericUtils.getTodayString() ) ) {
            owner.executeTasks();
         }
      }
   }
}
