/*
 * Hosts the job status panel in an undecorated modal dialog, places it in a screen corner, and
 * runs showing and moving on the Swing event thread. The panel calls back through StatusListener:
 * dragging calls moveTo, and the exit button calls clearStatus. updateJobs forwards new job lists
 * to the panel. isSingleInstance consults a per-user status file through ClientHome.
 */
package com.velronia.syncrify.statusviewer;

import com.velronia.commons.util.OsDetector;
import com.velronia.logging.ActivityLog;
import com.velronia.syncrify.client.ClientHome;
import com.velronia.syncrify.client.LookAndFeelInstaller;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

/**
 * Undecorated dialog responsible for displaying the job progress. It can be
 * dragged and can step to the next job
 * 
 */
public final class JobStatusDialog extends JDialog implements StatusListener {

  /**
   * The name includes the user.name property, or "_" when it is unset, so each OS user gets a
   * separate status file.
   */
  public static final String statusFileName = "statV" + System.getProperty("user.name", "_") + ".pid";
  private JobStatusPanel panel;

  public static boolean isSingleInstance() {
    if (ClientHome.getInstance().isFileStale(statusFileName)) {
      return false;
    }
    return true;
  }

  public JobStatusDialog() {
    super();
    LookAndFeelInstaller.install();
    panel = new JobStatusPanel(this);
    this.add(panel);
    this.setSize(panel.getPreferredSize());
    this.setUndecorated(true);
    // Starts idle: a null list sets the job count to 0 and the active index to -1.
    panel.setJobs(null);

    // setVisible(true) on a modal dialog blocks until it is hidden, e.g. by clearStatus.
    this.setModal(true);
  }

  // Moves the dialog to the top right corner on macOS, otherwise to the bottom
  // right corner, and displays it
  public final void positionAndShow() {
    JobStatusDialog dialog = this;

    if (OsDetector.isMacOs()) {
      Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
      // The top screen inset is used so the dialog sits 5 pixels below whatever occupies the top
      // of the screen.
      int topBarHeight = Toolkit.getDefaultToolkit().getScreenInsets(dialog.getGraphicsConfiguration()).top;
      Dimension size = dialog.panel.getPreferredSize();
      dialog.setLocation(screenSize.width - (int) size.getWidth(), topBarHeight + 5);
    } else {
      Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

      int taskBarHeight = Toolkit.getDefaultToolkit().getScreenInsets(dialog.getGraphicsConfiguration()).bottom;
      Dimension size = dialog.panel.getPreferredSize();
      // Example: a 1920x1080 screen, a 40-pixel bottom inset and a 370x100 panel give x 1550 and y
      // 940.
      dialog.setLocation(screenSize.width - (int) size.getWidth(), screenSize.height - ((int) size.getHeight() + taskBarHeight));
      if (ActivityLog.isLoggable("JobStatusDialog")) {
        ActivityLog.log(ActivityLog.DEBUG, "JobStatusDialog",
            "Location: X: " + (screenSize.width - (int) size.getWidth()) + ", Y: " + (screenSize.height - ((int) size.getHeight() + taskBarHeight)) + ", theJobPanel.width: " + (int) size.getWidth() + ", theJobPanel.height: "
                + (int) size.getHeight());
      }

    }
    dialog.setAlwaysOnTop(true);
    Runnable showDialogTask = new ShowDialogTask(this);
    // Runs directly when already on the event thread, otherwise queues the task, so Swing calls
    // stay on that thread.
    if (SwingUtilities.isEventDispatchThread()) {
      showDialogTask.run();
    } else {
      SwingUtilities.invokeLater(showDialogTask);
    }
  }

  /**
   * @see com.velronia.syncrify.statusviewer.StatusListener#clearStatus()
   */
  @Override
  public final void clearStatus() {
    this.setVisible(false);
  }

  /**
   * @see com.velronia.syncrify.statusviewer.StatusListener#moveTo(int, int)
   */
  @Override
  public final void moveTo(int x, int y) {
    // Negative coordinates are dropped, so a drag cannot push the dialog past the left or top
    // screen edge.
    if (x < 0 || y < 0) {
      return;
    }

    Runnable updates = new MoveAndShowTask(this, x, y);
    if (SwingUtilities.isEventDispatchThread()) {
      updates.run();
    } else {
      SwingUtilities.invokeLater(updates);
    }
  }

  /**
   * Updates status dialog with new job list
   * 
   * @param inNewList A new list of jobs to display
   */
  public final void updateJobs(List inNewList) {
    if (panel != null) {
      panel.setJobs(inNewList);
    }
  }
}
