/*
 * Lazily created singleton that holds the registered end-of-day tasks and starts a day-change
 * monitor thread when it is built. That thread, or a caller through runTasks, invokes
 * executeTasks, which runs the tasks in the order they were added.
 */
package com.velronia.sradef.util;

import com.velronia.commons.util.logging.LoggingFW;

import java.util.ArrayList;
import java.util.List;

public final class EndOfDayTasks {

   private static EndOfDayTasks instance = null;

   private List tasks = new ArrayList();

   public static EndOfDayTasks getInstance() {
      if( instance == null ) {
         instance = new EndOfDayTasks();
      }
      return instance;
   }

   private EndOfDayTasks() {
      DayChangeMonitor dcm = new DayChangeMonitor(this);
      Thread t = new Thread(dcm);
      t.start();
   }

   public final void runTasks() {
      executeTasks();
   }

   public final void addTask(EndOfDayTask t) {
      tasks.add( t );
   }

   final void executeTasks() {
      LoggingFW.log(LoggingFW.INFO, this, "Running end-of-day tasks. Total tasks: " + tasks.size());

      // Any Throwable from a task is logged and the loop continues, so one failing task does not
      // stop the ones after it.
      for( int i=0; i<tasks.size(); i++ ) {
         try {
            EndOfDayTask t = (EndOfDayTask) tasks.get(i);
            t.execute();
         } catch (Throwable e) {
            LoggingFW.log(LoggingFW.ERROR, this, "Error while running end-of-day task. " + e.getMessage(), e);
         }
      }
   }
}
