package com.velronia.syncrify.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.EtchedBorder;

import com.velronia.common.gui.components.SyncrifyProfileBanner;
import com.velronia.archive.GlobalUtils;
import com.velronia.logging.ActivityLog;

/**
 * A window that allows users to save backup schedules
 */
public final class ScheduleDialog extends JDialog {

	private String 					profileName 	= null;
	private JPanel					optionsPanel 	= null; // Represents entire right panel
	
	// Represents middle-right panel that is to be hidden or shown as per the selection of radio button group
	JPanel weekdayPanel 							= null;	
	JPanel intervalPanel 							= null;
	
	private JRadioButton runOnceRadio = null, intervalRadio = null;

	private JCheckBox 	sundayBox = null, mondayBox = null, tuesdayBox = null, wednesdayBox = null, 		// Week day selection
						thursdayBox = null, fridayBox = null, saturdayBox = null;
	
	private JComboBox<String> hourCombo = null, minuteCombo = null; 		// Time of day for one-run-a-day mode
	private JTextField intervalField = null; 								// Minutes between runs in interval mode
	
	private JButton saveButton = null, cancelButton = null; 				// "Save" and "Cancel" buttons
	
	String errorMessage = ""; 												// Indicates what error was found in form input, if any
	
	/**
	 * Both option panels share this size so that swapping them does not resize the dialog.
	 */
	private Dimension panelSize = new Dimension(320, 190);
	
	public ScheduleDialog() {
	}

	/**
	 * Creates this entire form, with all its elements. Make sure you call
	 * pack () and setVisible(true) from the caller code.
	 */
	public ScheduleDialog(Frame parentFrame, String profileName) {

		super(parentFrame, 	true);
		this.profileName = profileName;

		setLayout(new BorderLayout());

		// Build N, W, C, S part now
		// ............................................................
		// NORTH: profile name
		SyncrifyProfileBanner banner = new SyncrifyProfileBanner();
		banner.setText("Profile name: \"" + this.profileName + "\"");
		banner.setBannerColor(Color.gray);
		banner.setPreferredSize(new Dimension(450, 30));
		add(banner, BorderLayout.NORTH);

		// ............................................................
		// WEST: Recurring, 1-run-a-day etc
		JPanel andTheWestPanel = new JPanel();
		// Seven rows, though only the two radio buttons are added.
		andTheWestPanel.setLayout(new GridLayout(7, 1));

		runOnceRadio = new JRadioButton(Messages.getInstance().getString("CHK_RUN_ONCE_A_DAY"));
		runOnceRadio.addItemListener(new WeekdayModeListener(this));

		intervalRadio = new JRadioButton(Messages.getInstance().getString("CHK_RUN_INVERVAL"));
		intervalRadio.addItemListener(new IntervalModeListener(this));

		andTheWestPanel.add(runOnceRadio);
		andTheWestPanel.add(intervalRadio);

		ButtonGroup buttonGroup = new ButtonGroup();
		buttonGroup.add(runOnceRadio);
		buttonGroup.add(intervalRadio);

		add(andTheWestPanel, BorderLayout.WEST);

		// This is options panel, held in the middle. Contains the interval
		// and one-run-a-day panels that are shown and hidden as per radio
		// button selection
		optionsPanel = new JPanel();
		GridBagLayout gridBagLayout = new GridBagLayout();
		optionsPanel.setLayout(gridBagLayout);

		// Construct the grid that will sit in the middle of the panel
		GridBagConstraints gridBag = new GridBagConstraints();
		gridBag.fill = GridBagConstraints.HORIZONTAL;

		JPanel 					topPanel 					= optionsPanel;
		GridBagConstraints 		gridBagConstraints 			= gridBag;

		// Fill the panel with all the weekday and time selectors
		ScheduleFormBuilder formBuilder = new ScheduleFormBuilder();

		sundayBox 			= new JCheckBox(Messages.getInstance().getString("LBL_WEEKDAY_SUNDAY"));
		mondayBox 			= new JCheckBox(Messages.getInstance().getString("LBL_WEEKDAY_MONDAY"));
		tuesdayBox 			= new JCheckBox(Messages.getInstance().getString("LBL_WEEKDAY_TUESDAY"));
		wednesdayBox 		= new JCheckBox(Messages.getInstance().getString("LBL_WEEKDAY_WEDNESDAY"));
		thursdayBox 		= new JCheckBox(Messages.getInstance().getString("LBL_WEEKDAY_THURSDAY"));
		fridayBox 			= new JCheckBox(Messages.getInstance().getString("LBL_WEEKDAY_FRIDAY"));
		saturdayBox 		= new JCheckBox(Messages.getInstance().getString("LBL_WEEKDAY_SATURDAY"));
		hourCombo 			= new JComboBox<String>();
		minuteCombo 		= new JComboBox<String>();

		weekdayPanel = formBuilder.buildPanel(	sundayBox, 		// Construct weekdays selector
												mondayBox, 		// and ...
												tuesdayBox, 
												wednesdayBox, 
												thursdayBox, 
												fridayBox, 
												saturdayBox,
												hourCombo,		// ... time selectors
												minuteCombo, 
												panelSize, 
												true);

		// This panel lets users define interval, using absolute positioning
		intervalPanel = new JPanel();
		// A null layout means each child needs explicit bounds or a size and location set before
		// it shows.
		intervalPanel.setLayout(null);
		intervalPanel.setPreferredSize(panelSize);

		JLabel jLabel = new JLabel("<html><b>" + Messages.getInstance().getString("TTL_SCHEDULER_FOR_MAC") + "</b></html>", JLabel.LEFT);
		jLabel.setSize(jLabel.getPreferredSize());
		jLabel.setLocation(0, 0);
		intervalPanel.add(jLabel);

		// Instructions for the interval
		JLabel instructionLabel = new JLabel(Messages.getInstance().getString("LBL_SPECIFY_INTERVAL"));
		instructionLabel.setBounds(0, 20, 280, 90);

		// Caption before the text field that holds the minutes
		JLabel runsEvery = new JLabel(Messages.getInstance().getString("LBL_RUNS_EVERY") + " ");
		runsEvery.setSize(runsEvery.getPreferredSize());
		runsEvery.setLocation(0, 80);

		// Text field for minutes
		intervalField = new JTextField();
		intervalField.setSize(intervalField.getPreferredSize());
		intervalField.setBounds(120, 80, 40, 20);

		// minutes
		JLabel minutesLabel = new JLabel(" minutes ");
		minutesLabel.setSize(minutesLabel.getPreferredSize());
		minutesLabel.setLocation(160, 80);

		intervalPanel.add(instructionLabel);
		intervalPanel.add(runsEvery);
		intervalPanel.add(intervalField);
		intervalPanel.add(minutesLabel);

		// We'll use both panels in one place
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.gridheight = 7;

		JPanel weekAndIntervalPane = new JPanel();
		weekAndIntervalPane.setLayout(new GridBagLayout());

		GridBagConstraints placementConstraints = new GridBagConstraints();
		// Both panels occupy the same cell, and only one is made visible at a time.
		placementConstraints.gridx = 0;
		placementConstraints.gridy = 0;
		weekAndIntervalPane.add(weekdayPanel, placementConstraints);
		weekAndIntervalPane.add(intervalPanel, placementConstraints);
		weekdayPanel.setBorder(new EtchedBorder());
		topPanel.add(weekAndIntervalPane, gridBagConstraints);
		gridBagConstraints.gridheight = 1;

		// Both panels are hidden first. Selecting a radio button later makes its listener show
		// exactly one.
		hideOptionPanels(); // Hide both panes until a mode is shown

		// Add options panel to center of this frame
		add(optionsPanel, BorderLayout.CENTER);

		// ............................................................
		// SOUTH: Save and cancel buttons
		JPanel buttonPanel = new JPanel();

		this.saveButton = new JButton(Messages.getInstance().getString("BTN_SAVE")); // "Save" button
		setButtonIcon(this.saveButton, "images/save.gif");
		this.saveButton.addActionListener(new SaveListener(this));

		this.cancelButton = new JButton(Messages.getInstance().getString("BTN_CANCEL")); // "Cancel" button
		setButtonIcon(this.cancelButton, "images/cross.gif");
		this.cancelButton.addActionListener(new CancelListener(this));
		
		saveButton.setPreferredSize(new Dimension(95, 28));
		cancelButton.setPreferredSize(new Dimension(95, 28));
		buttonPanel.setLayout(new FlowLayout());

		buttonPanel.add(this.saveButton);
		buttonPanel.add(this.cancelButton);

		add(buttonPanel, BorderLayout.SOUTH);

		// /////////////////////////////////////////
		// Prepare components before showing window
		runOnceRadio.setSelected(true);
		
		MacScheduleProfile schedProfile = new MacScheduleProfile(profileName); // Read whatever data
		schedProfile.importExisting(); // was saved for this profile

		int schedType = schedProfile.getSchedType();
		int hour = schedProfile.getHour();
		int minute = schedProfile.getMinute();

		if (schedType == 1) { // One-a-day

			runOnceRadio.setSelected(true);
			weekdayPanel.setVisible(true);
			setWeekdayChecks(schedProfile.getDays());
			// This assumes combo index equals value, with hours 0-23 and minutes 0-59 in order. An
			// out-of-range stored value makes setSelectedIndex throw.
			hourCombo.setSelectedIndex(hour);
			minuteCombo.setSelectedIndex(minute);

		} else {

			if (schedType == 2) { 		// Interval

				intervalRadio.setSelected(true);
				intervalPanel.setVisible(true);
				intervalField.setText(String.valueOf(minute)); 					// In this case, minute reflects interval to go by.
			}
			// Any mode other than one-a-day pre-ticks all days, so switching to weekday mode
			// starts from "every day".
			setWeekdayChecks(127);
		}

		// Frame properties

		setResizable(false);
		setSize(500, 300);
		setTitle(Messages.getInstance().getString("TTL_SCHEDULER_FOR_MAC"));
	}

	/**
	 * Given a filename in classpath, this method loads and sets it as a button
	 * icon
	 */
	private void setButtonIcon(AbstractButton actButton, String source) {

		try {

			// getResource returns null for a missing image. The resulting exception is caught and
			// only logged.
			Icon icon = new ImageIcon(this.getClass().getClassLoader().getResource(source));
			actButton.setIcon(icon);

		} catch (Exception e) {
			ActivityLog.log(30000, this, "Error loading " + source + " file");
		}
	}

	/**
	 * Computes the weekdays mask
	 */
	private String getWeekdayMask() {

		int weekDayMask = 0;

		// Plain assignment is enough because the mask is still 0 here.
		if (this.sundayBox.isSelected())
			weekDayMask = 1;

		if (this.mondayBox.isSelected())
			weekDayMask |= 2;

		if (this.tuesdayBox.isSelected())
			weekDayMask |= 4;

		if (this.wednesdayBox.isSelected())
			weekDayMask |= 8;

		if (this.thursdayBox.isSelected())
			weekDayMask |= 16;

		if (this.fridayBox.isSelected())
			weekDayMask |= 32;

		if (this.saturdayBox.isSelected())
			weekDayMask |= 64;

		// The mask is returned as a string because MacScheduleProfile.setDays parses strings. "0"
		// means no day is selected.
		return String.valueOf(weekDayMask);
	}

	/**
	 * Hides both the weekday and the interval panels
	 */
	final void hideOptionPanels() {

		// weekday and time combos
		weekdayPanel.setVisible(false);
		intervalPanel.setVisible(false);
	}

	/**
	 * Builds a schedule profile from the form, saves it and returns it
	 */
	public final MacScheduleProfile buildProfile() {

		int schedType = 1; // One run a day
		String s_Days;

		// Create a profile
		MacScheduleProfile schedProfile = new MacScheduleProfile(profileName);

		// Depending upon what radio button is selected, it saves either
		// "one-run-a-day" or "interval" schedule.
		if (runOnceRadio.isSelected()) {

			schedType = 1;
			s_Days = getWeekdayMask();

			String s_Hour = ((String) hourCombo.getItemAt(hourCombo.getSelectedIndex())).toString();
			String s_Minute = ((String) minuteCombo.getItemAt(minuteCombo.getSelectedIndex())).toString();

			schedProfile.setMinute(s_Minute);
			schedProfile.setHour(s_Hour);
			schedProfile.setDays(s_Days);

		} else if (intervalRadio.isSelected()) { // Recurring

			schedType = 2; // Recurring

			schedProfile.setMinute(intervalField.getText());
		}

		schedProfile.setSchedType(schedType);
		// Saving writes the plist and reloads the agent immediately, and this happens before the
		// dialog hides.
		schedProfile.saveSchedule();

		return schedProfile;
	}

	/**
	 * Ticks the weekday check boxes from a bitmask
	 *
	 * @param weekdays
	 *            Bitmask of the weekdays, 1 for Sunday through 64 for Saturday
	 */
	private void setWeekdayChecks(int weekdays) {

		sundayBox.setSelected((weekdays & 1) == 1 ? true : false);
		mondayBox.setSelected((weekdays & 2) == 2 ? true : false);
		tuesdayBox.setSelected((weekdays & 4) == 4 ? true : false);
		wednesdayBox.setSelected((weekdays & 8) == 8 ? true : false);
		thursdayBox.setSelected((weekdays & 16) == 16 ? true : false);
		fridayBox.setSelected((weekdays & 32) == 32 ? true : false);
		saturdayBox.setSelected((weekdays & 64) == 64 ? true : false);
	}

	/**
	 * Checks whether user selected at least one day, when selecting "Run only
	 * at" option, or entered a positive interval
	 *
	 * @return true when the input is valid
	 */
	final boolean validateInput() {

		StringBuilder sb = new StringBuilder();
		String tmp;

		if (runOnceRadio.isSelected()) { // validate weekdays, if "Run only at"
											// radio is selected

			if ((tmp = getWeekdayMask()).equals("0")) 			// Not validating hours. Since it's derived from combo
				sb.append(Messages.getInstance().getString("ERROR_SELECT_A_WEEKDAY") + GlobalUtils.LINE_SEPARATOR);

		} else if (intervalRadio.isSelected()) { // Validate minutes only if
			// interval radio is selected

			tmp = intervalField.getText();

			if (tmp.equals("")) {
				sb.append(Messages.getInstance().getString("ERROR_NO_MINUTE_FIELD_SPECIFIED") + GlobalUtils.LINE_SEPARATOR);
			} else {
				try {
					// Any value that does not parse, including text or overflow, is reported as a
					// missing minute field.
					int interval = Integer.parseInt(tmp);
					if (interval <= 0) {
						sb.append(Messages.getInstance().getString("ERROR_VAL_GT_ZERO") + GlobalUtils.LINE_SEPARATOR);
					}
				} catch (Exception e) {
					sb.append(Messages.getInstance().getString("ERROR_NO_MINUTE_FIELD_SPECIFIED") + GlobalUtils.LINE_SEPARATOR);
				}
			}
		}

		// An empty message means every check passed. Otherwise the text is left in errorMessage
		// for SaveListener to show.
		if (sb.toString().equals("")) {
			return true;
		}
		errorMessage = sb.toString();
		return false;
	}
}
