/*
 * Edits the schedule of one named profile: either selected weekdays at a chosen hour and minute,
 * or a repeat interval in minutes. Two radio buttons switch between a weekday panel and an
 * interval panel that share one grid cell, with only one visible at a time. The constructor builds
 * the widgets, then pre-fills them from the profile's saved ProfileSchedule. On Save,
 * validateInput runs first; only if it passes does buildBackupSettings write a new ProfileSchedule
 * through savePlist and hide the modal dialog. Weekdays travel as a bit mask, from Sunday as 1 up
 * to Saturday as 64.
 */
package com.velronia.syncrify.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.EtchedBorder;

import com.velronia.logging.Logger2;
import com.velronia.crypto.FileUtils;
import widgets.ColorBanner;

/**
 * A dialog to create the backup schedule of a profile on Mac OS/X, either on
 * selected weekdays or at an interval given in minutes.
 */
@SuppressWarnings("serial")
public final class ScheduleDialog extends JDialog {

	private String profileName = null;

	private JPanel contentPanel = null, weekdayPanel = null, intervalPanel = null;
	private JRadioButton runOnceRadio = null, intervalRadio = null;

	private JCheckBox sundayBox = null, mondayBox = null, tuesdayBox = null,
			wednesdayBox = null, thursdayBox = null, fridayBox = null,
			saturdayBox = null;

	private JComboBox<String> hourCombo = null, minuteCombo = null;
	private JTextField minutesField = null;
	private JButton saveButton = null, cancelButton = null;

	/**
	 * validateInput fills this with one line per problem, and the Save listener shows it when
	 * validation fails.
	 */
	private String errorMessage = "";
	/**
	 * Shared by the weekday and interval panels, so the two panels stacked in one cell get the
	 * same preferred size.
	 */
	private Dimension panelSize = new Dimension(320, 190);

	/**
	 * Builds no widgets; every component field stays null.
	 */
	public ScheduleDialog() {
	}

	public ScheduleDialog(final Frame papa, String profileName) {
		super(papa, true);
		this.profileName = profileName;
		setLayout(new BorderLayout());
		ColorBanner banner = new ColorBanner();
		banner.setText("Profile name: \"" + this.profileName + "\"");
		banner.setBannerColor(Color.gray);
		banner.setPreferredSize(new Dimension(450, 30));
		add(banner, BorderLayout.NORTH);
		addScheduleTypeSelectionPanel();
		addWeekdayScheduleFields();
		add(new ButtonsPanel(), BorderLayout.SOUTH);

		// Selecting the radio fires its item listener, which shows weekdayPanel, so both panels
		// must already be built by the calls above.
		this.runOnceRadio.setSelected(true);

		// Show the saved schedule
		final ProfileSchedule bs = new ProfileSchedule(this.profileName);
		bs.loadSettings();
		// For weekday schedules the saved hour and minute are applied as combo indices. For
		// interval schedules the minute value is the interval length itself.
		int scheduleType = bs.getScheduleType(), hourIndex = bs.getHour(), minIndex = bs
				.getMinute();
		if (scheduleType == 1) {
			this.runOnceRadio.setSelected(true);
			this.weekdayPanel.setVisible(true);
			setWeekdays(bs.getDays());
			this.hourCombo.setSelectedIndex(hourIndex);
			this.minuteCombo.setSelectedIndex(minIndex);
		} else {
			if (scheduleType == 2) {
				this.intervalRadio.setSelected(true);
				this.intervalPanel.setVisible(true);
				this.minutesField.setText(String.valueOf(minIndex));
			}
			// 127 is the sum of all seven day bits, so every weekday starts ticked when no weekday
			// schedule was saved. For any type other than 1 or 2, the run-once radio selected
			// above stays selected.
			setWeekdays(127);
		}

		setResizable(false);
		setSize(500, 300);
		setTitle(Messages.getInstance().getString("TTL_SCHEDULER_FOR_MAC"));
	}

	/**
	 * Creates the Save and Cancel buttons and assigns them to the outer dialog's fields. Cancel
	 * only hides the dialog, so nothing is saved.
	 */
	private class ButtonsPanel extends JPanel {
		private ButtonsPanel() {
			super();

			saveButton = new JButton(Messages.getInstance().getString("BTN_SAVE"));
			setButtonIcon(saveButton, "images/save.gif");
			saveButton.addActionListener(new ActionListener() {
				public final void actionPerformed(ActionEvent ae) {
					// Nothing is written unless every check passes; on failure the dialog stays
					// open and a warning lists errorMessage.
					if (validateInput()) {
						buildBackupSettings();
						ScheduleDialog.this.setVisible(false);
					} else {
						JOptionPane.showMessageDialog(null, errorMessage,
								"Warning", JOptionPane.WARNING_MESSAGE);
					}
				}
			});

			cancelButton = new JButton(Messages.getInstance().getString("BTN_CANCEL"));
			setButtonIcon(cancelButton, "images/cross.gif");
			cancelButton.addActionListener(new ActionListener() {
				public final void actionPerformed(ActionEvent ae) {
					ScheduleDialog.this.setVisible(false);
				}
			});

			saveButton.setPreferredSize(new Dimension(95, 28));
			cancelButton.setPreferredSize(new Dimension(95, 28));
			this.setLayout(new FlowLayout());
			this.add(saveButton);
			this.add(cancelButton);
		}
	}

	/**
	 * Updates the button with an icon
	 * 
	 * @param button
	 *            Button to process
	 * @param icon
	 *            Name of the icon to use
	 */
	private void setButtonIcon(AbstractButton button, String icon) {
		try {
			button.setIcon(new ImageIcon(getClass().getClassLoader().getResource(icon)));
		} catch (Exception e) {
			Logger2.log(Logger2.WARN, this, "Error loading "+icon+" file");
		}
	}

	/**
	 * Adds one bit for each ticked day, from Sunday 1 through Saturday 64, and returns the sum as
	 * decimal text. For example, Monday and Friday give 2 + 32 = "34", while no ticks give "0",
	 * which validateInput rejects for weekday schedules.
	 */
	private String getWeekdayMask() {
		int answer = 0;	

		if (sundayBox.isSelected()) {
			answer = 1;
		}
		if (mondayBox.isSelected()) {
			answer += 2;
		}
		if (tuesdayBox.isSelected()) {
			answer += 4;
		}
		if (wednesdayBox.isSelected()) {
			answer += 8;
		}
		if (thursdayBox.isSelected()) {
			answer += 16;
		}
		if (fridayBox.isSelected()) {
			answer += 32;
		}
		if (saturdayBox.isSelected()) {
			answer += 64;
		}

		return String.valueOf(answer);
	}

	/**
	 * Called before either panel is shown, so the two stacked panels are never visible together.
	 */
	private void hideIntervalPanels() {
		weekdayPanel.setVisible(false);
		intervalPanel.setVisible(false);
	}

	private void addScheduleTypeSelectionPanel() {
		final ScheduleDialog dialog = this;

		JPanel gridPanel = new JPanel();
		gridPanel.setLayout(new GridLayout(7, 1));

		dialog.runOnceRadio = new JRadioButton(Messages.getInstance().getString("CHK_RUN_ONCE_A_DAY"));
		dialog.runOnceRadio.addItemListener(new ItemListener() {
			public final void itemStateChanged(ItemEvent ie) {
				// Only the SELECTED event acts. The DESELECTED event fired for the other radio in
				// the group is ignored, so it cannot hide the panel that was just shown.
				if (ie.getStateChange() == ItemEvent.SELECTED) {
					hideIntervalPanels();
					dialog.weekdayPanel.setVisible(true);
				}
			}
		});

		dialog.intervalRadio = new JRadioButton(Messages.getInstance().getString("CHK_RUN_INVERVAL"));
		dialog.intervalRadio.addItemListener(new ItemListener() {
			public final void itemStateChanged(ItemEvent ie) {
				if (ie.getStateChange() == ItemEvent.SELECTED) {
					hideIntervalPanels();
					dialog.intervalPanel.setVisible(true);
				}
			}
		});

		gridPanel.add(dialog.runOnceRadio);
		gridPanel.add(dialog.intervalRadio);

		// The group makes the two radios mutually exclusive, which is what produces that pair of
		// select and deselect events.
		final ButtonGroup bg = new ButtonGroup();
		bg.add(dialog.runOnceRadio);
		bg.add(dialog.intervalRadio);

		dialog.add(gridPanel, BorderLayout.WEST);
	}

	private void addWeekdayScheduleFields() {
		final ScheduleDialog dialog = this;

		dialog.contentPanel = new JPanel();
		GridBagLayout gbl = new GridBagLayout();
		dialog.contentPanel.setLayout(gbl);

		GridBagConstraints gbc = new GridBagConstraints();

		gbc.fill = GridBagConstraints.HORIZONTAL;

		new SchedulerPanelFactory();
		{
			dialog.sundayBox = new JCheckBox(Messages.getInstance().getString("LBL_WEEKDAY_SUNDAY"));
			dialog.mondayBox = new JCheckBox(Messages.getInstance().getString("LBL_WEEKDAY_MONDAY"));
			dialog.tuesdayBox = new JCheckBox(Messages.getInstance().getString("LBL_WEEKDAY_TUESDAY"));
			dialog.wednesdayBox = new JCheckBox(Messages.getInstance().getString("LBL_WEEKDAY_WEDNESDAY"));
			dialog.thursdayBox = new JCheckBox(Messages.getInstance().getString("LBL_WEEKDAY_THURSDAY"));
			dialog.fridayBox = new JCheckBox(Messages.getInstance().getString("LBL_WEEKDAY_FRIDAY"));
			dialog.saturdayBox = new JCheckBox(Messages.getInstance().getString("LBL_WEEKDAY_SATURDAY"));
			dialog.hourCombo = new JComboBox<String>();
			dialog.minuteCombo = new JComboBox<String>();

			// The factory lays out the day boxes and the hour and minute combos passed in, so
			// these same objects are the ones read later by getWeekdayMask and
			// buildBackupSettings.
			dialog.weekdayPanel = SchedulerPanelFactory.createSchedulePanel(dialog.sundayBox,
					dialog.mondayBox, dialog.tuesdayBox,
					dialog.wednesdayBox, dialog.thursdayBox,
					dialog.fridayBox, dialog.saturdayBox, dialog.hourCombo,
					dialog.minuteCombo, dialog.panelSize, true);
		}

		dialog.intervalPanel = new JPanel();
		// A null layout places children at absolute coordinates, which is why each label gets an
		// explicit size and location.
		dialog.intervalPanel.setLayout(null);
		dialog.intervalPanel.setPreferredSize(panelSize);

		{
			JLabel lblTitle = new JLabel("<html><b>"
					+ Messages.getInstance().getString("TTL_SCHEDULER_FOR_MAC")+ "</b></html>",
					JLabel.LEFT);
			lblTitle.setSize(lblTitle.getPreferredSize());
			lblTitle.setLocation(0, 0);
			dialog.intervalPanel.add(lblTitle);

			JLabel lblMsg = new JLabel(Messages.getInstance().getString("LBL_SPECIFY_INTERVAL"));
			lblMsg.setBounds(0, 20, 280, 90);
			dialog.intervalPanel.add(lblMsg);

			JLabel lblRunsEvery = new JLabel(Messages.getInstance().getString("LBL_RUNS_EVERY")+ " ");
			lblRunsEvery.setSize(lblRunsEvery.getPreferredSize());
			lblRunsEvery.setLocation(0, 80);
			dialog.intervalPanel.add(lblRunsEvery);

			dialog.minutesField = new JTextField();
			dialog.minutesField.setSize(dialog.minutesField
					.getPreferredSize());
			// setBounds replaces the size set just above, giving a 40x20 field at x 120.
			dialog.minutesField.setBounds(120, 80, 40, 20);
			dialog.intervalPanel.add(dialog.minutesField);

			JLabel lblMinutes = new JLabel(" minutes ");
			lblMinutes.setSize(lblMinutes.getPreferredSize());
			lblMinutes.setLocation(160, 80);
			dialog.intervalPanel.add(lblMinutes);
		}

		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.gridheight = 7;

		JPanel innerPanel = new JPanel();
		innerPanel.setLayout(new GridBagLayout());
		GridBagConstraints gbc2 = new GridBagConstraints();
		gbc2.gridx = 0;
		gbc2.gridy = 0;

		// Both panels go into the same cell (0,0), stacked on each other; their visibility decides
		// which one shows.
		innerPanel.add(dialog.weekdayPanel, gbc2);
		innerPanel.add(dialog.intervalPanel, gbc2);

		dialog.weekdayPanel.setBorder(new EtchedBorder());

		dialog.contentPanel.add(innerPanel, gbc);
		// Resetting after add leaves the already added panel unchanged, because GridBagLayout
		// stores its own copy of the constraints.
		gbc.gridheight = 1;

		// Both panels start hidden; the constructor's radio selection then shows the right one.
		hideIntervalPanels();
		dialog.add(dialog.contentPanel, BorderLayout.CENTER);
	}

	/**
	 * Builds a fresh ProfileSchedule instead of editing the loaded one, fills only the fields for
	 * the chosen type, and saves it with savePlist. For intervals the raw field text is stored, so
	 * it relies on validateInput having passed first, as the Save button ensures.
	 */
	public final ProfileSchedule buildBackupSettings() {
		int scheduleType = 1;
		final ProfileSchedule bs = new ProfileSchedule(profileName);
		String weekdayMask = null, hour = null, minutes = null;
		if (runOnceRadio.isSelected()) {
			scheduleType = 1;
			weekdayMask = getWeekdayMask();
			hour = hourCombo.getItemAt(hourCombo.getSelectedIndex())
					.toString();
			minutes = minuteCombo.getItemAt(minuteCombo.getSelectedIndex())
					.toString();
			bs.setMinute(minutes);
			bs.setHour(hour);
			bs.setDays(weekdayMask);
		} else if (intervalRadio.isSelected()) {
			scheduleType = 2;
			String content = minutesField.getText();
			bs.setMinute(content);
		}
		
		bs.setScheduleType(scheduleType);
		bs.savePlist();
		
		return bs;
	}

	/**
	 * Checks the weekday boxes from a bit mask, Sunday being the lowest bit.
	 * 
	 * @param weekdays
	 */
	private void setWeekdays(int weekdays) {
		// Tests each bit on its own; for example 34 (binary 100010) ticks Monday and Friday and
		// clears the other days.
		sundayBox.setSelected((weekdays & 1) == 1);
		mondayBox.setSelected((weekdays & 2) == 2);
		tuesdayBox.setSelected((weekdays & 4) == 4);
		wednesdayBox.setSelected((weekdays & 8) == 8);
		thursdayBox.setSelected((weekdays & 16) == 16);
		fridayBox.setSelected((weekdays & 32) == 32);
		saturdayBox.setSelected((weekdays & 64) == 64);
	}

	/**
	 * Collects every problem for the active schedule type into one message. Weekday schedules need
	 * at least one day ticked, and interval schedules need a whole number above zero.
	 */
	private boolean validateInput() {
		StringBuilder sbError = new StringBuilder();

		if (runOnceRadio.isSelected()) {
			String mask = getWeekdayMask();
			if (mask.equals("0")) {
				sbError.append(Messages.getInstance().getString("ERROR_SELECT_A_WEEKDAY")).append(FileUtils.lineSeparator);
			}
		}

		else if (intervalRadio.isSelected()) {
			String minutes = minutesField.getText();
			if (minutes.equals("")) {
				sbError.append(Messages.getInstance().getString("ERROR_NO_MINUTE_FIELD_SPECIFIED")).append(FileUtils.lineSeparator);
			} else {
				// Text that is not a whole number, such as "abc" or "1.5", reports the same
				// message as an empty field; "0" or "-5" parse but fail the greater-than-zero
				// check.
				try {
					int num = Integer.parseInt(minutes);
					if (num <= 0) {
						sbError.append(Messages.getInstance().getString("ERROR_VAL_GT_ZERO")).append(FileUtils.lineSeparator);
					}
				} catch (Exception e) {
					sbError.append(Messages.getInstance().getString("ERROR_NO_MINUTE_FIELD_SPECIFIED")).append(FileUtils.lineSeparator);
				}
			}
		}

		// An empty builder means no errors; otherwise the text is kept in errorMessage for the
		// Save listener to show.
		if (sbError.toString().equals("")) {
			return true;
		} else {
			errorMessage = sbError.toString();
			return false;
		}
	}
}
