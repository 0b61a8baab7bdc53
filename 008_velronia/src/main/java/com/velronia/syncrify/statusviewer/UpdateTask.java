/*
 * Refreshes the panel's labels, next button and progress bar from a job list;
 * JobStatusPanel.setJobs runs it on the Swing event thread. Each job is a VersionInfo whose path
 * carries "profile|detail" text and whose revision is the progress value.
 */
package com.velronia.syncrify.statusviewer;

import com.velronia.archive.TokenList;
import com.velronia.logging.ActivityLog;
import com.velronia.syncrify.client.VersionInfo;

import java.util.List;

/**
 * <pre>
 * Updates the job status panel with the current job list.
 * </pre>
 */
final class UpdateTask implements Runnable {
  private JobStatusPanel panel;
  private final List jobs;

  UpdateTask(JobStatusPanel inJobStatusPanel, List inJobs) {
    this.panel = inJobStatusPanel;
    this.jobs = inJobs;
  }

  @Override
  public final void run() {
    // A null or empty list, or the index -1 set by a null setJobs, shows the idle state: progress
    // bar hidden, status and idle labels shown, count 0, next button disabled.
    if (this.jobs == null || this.jobs.isEmpty() || this.panel.activeJobIndex == -1) {
      this.panel.nextButton.setIcon(this.panel.nextDisabledIcon);
      this.panel.nextButton.setEnabled(false);
      this.panel.activeJobCountLabel.setText("0");

      this.panel.progressBar.setValue(0);
      this.panel.progressBar.setVisible(false);
      this.panel.statusIdleLabel.setVisible(true);
      this.panel.statusTitleLabel.setVisible(true);

      this.panel.profileNameLabel.setText("");
      this.panel.detailLabel.setText("");
    } else {
      this.panel.progressBar.setVisible(true);
      this.panel.statusIdleLabel.setVisible(false);
      this.panel.statusTitleLabel.setVisible(false);

      ActivityLog.log(ActivityLog.DEBUG, "JobStatusPanel", "TotalJobs: " + this.panel.jobCount + ", activeJobIndex: " + this.panel.activeJobIndex);
      // The next button is enabled only when there is more than one job to step through.
      this.panel.nextButton.setIcon(this.panel.jobCount > 1 ? this.panel.nextIcon : this.panel.nextDisabledIcon);
      this.panel.nextButton.setEnabled(this.panel.jobCount > 1);

      this.panel.activeJobCountLabel.setText(this.panel.jobCount + "");

      // The message holds the profile name and the detail text separated by '|'
      String msg = ((VersionInfo) this.jobs.get(this.panel.activeJobIndex)).getPath();
      // Token 0 becomes the profile name and token 1 the detail; e.g. "Docs|scanning" shows Docs
      // and scanning.
      TokenList tl = new TokenList(msg, "|");

      // The revision is used directly as the bar value, against the 0 to 100 range the panel sets.
      this.panel.progressBar.setValue(((VersionInfo) this.jobs.get(this.panel.activeJobIndex)).getRevision());

      this.panel.profileNameLabel.setText(tl.getValue(0));
      this.panel.detailLabel.setText(tl.getValue(1));
    }
  }

}
