package com.velronia.syncrify.statusviewer;

import com.velronia.syncrify.client.Messages;

import java.awt.Dimension;
import java.awt.Insets;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * Panel with absolute positioning: a fixed 370x100 size and hand-set bounds for every child.
 */
public final class JobStatusPanel extends JPanel {

	JLabel statusTitleLabel; // This label holds label for status
	JLabel statusIdleLabel; // This label displays Idle

	private JButton exitButton; // This button is used to hide the status dialog
	JButton nextButton; // This button is used to step through active stages if more than one
	// are active at a particular time.
	Icon nextIcon; // This icon is used by nextButton
	Icon nextDisabledIcon; // Icon shown when nextButton is disabled

	private JLabel activeJobsLabel; // Used for 'Active Jobs' label.
	private JLabel activeJobsTitleLabel; // Used for 'Profile' label.
	JLabel activeJobCountLabel; // Used for a number that represents how many active jobs we
	// have
	JLabel profileNameLabel; // Used for profile name
	JLabel detailLabel; // Used to show what directory is being processed
	JProgressBar progressBar; // This progress represents progress for individual activity

	int jobCount;
	int activeJobIndex;
	StatusListener host;

	private int counter = 0;

	public JobStatusPanel(StatusListener inStatusDialog) {
		jobCount = 0;
		activeJobIndex = 0;
		host = inStatusDialog;
		JobStatusPanel panel = this;

		panel.setPreferredSize(new Dimension(370, 100));
		panel.setBorder(BorderFactory.createEtchedBorder());

		panel.statusTitleLabel = new JLabel("<html><b>" + Messages.getInstance().getString("LBL_STATUS") + ":</b></html>");
		panel.statusIdleLabel = new JLabel(Messages.getInstance().getString("LBL_STATUS_IDLE"));

		panel.detailLabel = new JLabel();

		panel.activeJobsLabel = new JLabel("<html><b>" + Messages.getInstance().getString("LBL_ACTIVE_JOBS") + ":</b></html>");
		panel.activeJobCountLabel = new JLabel("0");

		panel.activeJobsTitleLabel = new JLabel("<html><b>" + Messages.getInstance().getString("LBL_PROFILE") + ":</b></html>");
		panel.profileNameLabel = new JLabel("Test");

		panel.progressBar = new JProgressBar();

		panel.nextIcon = new ImageIcon(getClass().getClassLoader().getResource("images/btnNext.gif"));
		panel.nextDisabledIcon = new ImageIcon(getClass().getClassLoader().getResource("images/btnNextD.gif"));
		ImageIcon exitIcon = new ImageIcon(getClass().getClassLoader().getResource("images/btnExit.gif"));
		panel.nextButton = new JButton(panel.nextIcon);
		panel.exitButton = new JButton(exitIcon);

		panel.nextButton.setBorder(null);
		panel.exitButton.setBorder(null);

		panel.nextButton.setFocusPainted(false);
		panel.nextButton.setMargin(new Insets(0, 0, 0, 0));
		panel.nextButton.setContentAreaFilled(false);
		panel.nextButton.setBorderPainted(false);
		panel.nextButton.setOpaque(false);

		panel.exitButton.setFocusPainted(false);
		panel.exitButton.setMargin(new Insets(0, 0, 0, 0));
		panel.exitButton.setContentAreaFilled(false);
		panel.exitButton.setBorderPainted(false);
		panel.exitButton.setOpaque(false);

		panel.progressBar.setMinimum(0);
		panel.progressBar.setMaximum(100);
		panel.progressBar.setValue(0);

		panel.activeJobsTitleLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		panel.activeJobsLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		panel.statusTitleLabel.setHorizontalAlignment(SwingConstants.RIGHT);

		panel.activeJobsLabel.setBounds(10, 10, 90, 20);
		panel.activeJobCountLabel.setBounds(105, 10, 100, 20);

		panel.nextButton.setBounds(320, 10, 20, 20);
		panel.exitButton.setBounds(345, 10, 20, 20);

		panel.activeJobsTitleLabel.setBounds(10, 30, 90, 20);

		panel.profileNameLabel.setBounds(105, 30, 100, 20);

		panel.detailLabel.setBounds(10, 70, 350, 20);
		// The progress bar and the status and idle labels share the row at y=50; UpdateTask shows
		// one set or the other.
		panel.progressBar.setBounds(10, 50, 350, 20);

		panel.statusTitleLabel.setBounds(10, 50, 90, 20);
		panel.statusIdleLabel.setBounds(105, 50, 350, 20);

		// With no layout manager, the setBounds calls above set where each child is drawn.
		panel.setLayout(null);
		panel.nextButton.setIcon(panel.nextDisabledIcon);

		panel.add(panel.detailLabel);
		panel.add(panel.progressBar);
		panel.add(panel.nextButton);
		panel.add(panel.exitButton);
		panel.add(panel.activeJobsLabel);
		panel.add(panel.activeJobCountLabel);
		panel.add(panel.activeJobsTitleLabel);
		panel.add(panel.profileNameLabel);
		panel.add(panel.statusTitleLabel);
		panel.add(panel.statusIdleLabel);

		panel.exitButton.addActionListener(new ExitListener(panel));
		panel.nextButton.addActionListener(new NextJobListener(panel));
		// A drag anywhere on the panel moves the whole dialog through the host.
		panel.addMouseMotionListener(new DragListener(panel));
	}

	/**
	 * Used to set activeJobs. It is called from JobStatusDialog
	 * 
	 * @param inJobs List
	 */
	public final void setJobs(List inJobs) {
		// A null list gives index -1, which makes UpdateTask show the idle view.
		if (inJobs == null) {
			jobCount = 0;
			activeJobIndex = -1;
		} else {
			jobCount = inJobs.size();
			// Resets the index to 0 when it is unset or past the end, for example index 3 with 2
			// jobs.
			if (activeJobIndex == -1 || activeJobIndex + 1 > jobCount) {
				activeJobIndex = 0;
			}
		}
		// Widgets are changed only on the EDT.
		Runnable updates = new UpdateTask(this, inJobs);
		if (SwingUtilities.isEventDispatchThread()) {
			updates.run();
		} else {
			SwingUtilities.invokeLater(updates);
		}
	}

}
