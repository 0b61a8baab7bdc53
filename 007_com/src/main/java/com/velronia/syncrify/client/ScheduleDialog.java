/*
 * Modal editor for one profile's automatic backup schedule: either chosen weekdays at an hour and
 * minute, or every N minutes. The constructor builds both option panels in the same grid cell. It
 * wires the two radio buttons so that selecting one hides both panels and shows its own. It then
 * loads the profile's BackupSettings into the controls. Save runs validateInput, and only if it
 * passes does buildBackupSettings write the settings and hide the dialog; otherwise errorMessage
 * appears in a warning box and the dialog stays open. Weekdays travel as a seven-bit mask, Sunday
 * 1 through Saturday 64.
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
import javax.swing.SwingConstants;
import javax.swing.border.EtchedBorder;

public final class ScheduleDialog extends JDialog {
	
	/**
	 * Names the profile whose BackupSettings the constructor loads and buildBackupSettings saves.
	 */
	private String profileName = null;
	
	private JPanel contentPanel = null;
	private JPanel weekdayPanel = null;
	private JPanel intervalPanel = null;
	private JRadioButton weeklyRadio = null;
	private JRadioButton intervalRadio = null;
	
	private JCheckBox sundayBox = null;
	private JCheckBox mondayBox = null;
	private JCheckBox tuesdayBox = null;
	private JCheckBox wednesdayBox = null;
	private JCheckBox thursdayBox = null;
	private JCheckBox fridayBox = null;
	private JCheckBox saturdayBox = null;
	
	private JComboBox<String> hourCombo = null;
	private JComboBox<String> minuteCombo = null;
	private JTextField minutesField = null;

	private JButton saveButton = null;
	private JButton cancelButton = null;

	/**
	 * Set by validateInput only when validation fails, and shown by the save button's listener.
	 */
	private String errorMessage = "";	
	/**
	 * Shared by both option panels so switching between them keeps the same footprint.
	 */
	private Dimension panelSize = new Dimension(320,190);
	
	
	public ScheduleDialog() {}
	
	public ScheduleDialog(Frame mainClient, String profileName) {
		super(mainClient, true); // modal
		
		this.profileName = profileName;
		setLayout(new BorderLayout());

		final ScheduleDialog owner = this;
		UiComponents.HeaderLabel headerLabel = new UiComponents.HeaderLabel();
		headerLabel.setText("Profile name: \"" + this.profileName + "\"");
		headerLabel.setTextColor(Color.gray);
		headerLabel.setPreferredSize(new Dimension(450,30));
		add(headerLabel, BorderLayout.NORTH);
		
		owner.weeklyRadio = new JRadioButton(Messages.getInstance().getString("CHK_RUN_ONCE_A_DAY"));
		// Only SELECTED events act; the ButtonGroup deselects the other radio, whose DESELECTED
		// event is ignored, so one panel ends up visible.
		owner.weeklyRadio.addItemListener(new ItemListener() {
			public final void itemStateChanged(ItemEvent arg0) {
				if (arg0.getStateChange() == ItemEvent.SELECTED) {
					owner.hideIntervalPanels();
					owner.weekdayPanel.setVisible(true);
				}
			}
		});

		owner.intervalRadio = new JRadioButton(Messages.getInstance().getString("CHK_RUN_INVERVAL"));
		owner.intervalRadio.addItemListener(new ItemListener() {
			public final void itemStateChanged(ItemEvent arg0) {
				if (arg0.getStateChange() == ItemEvent.SELECTED) {
					owner.hideIntervalPanels();
					owner.intervalPanel.setVisible(true);
				}
			}
		});

		final JPanel panel = new JPanel();
		// Seven equal rows with two used keep each radio one row tall at the top of the west
		// column.
		panel.setLayout(new GridLayout(7, 1));

		panel.add(owner.weeklyRadio);
		panel.add(owner.intervalRadio);
		
		ButtonGroup buttonGroup = new ButtonGroup();
		buttonGroup.add(owner.weeklyRadio);
		buttonGroup.add(owner.intervalRadio);
		
		add(panel, BorderLayout.WEST);

		owner.contentPanel = new JPanel();
		GridBagLayout layout = new GridBagLayout();
		owner.contentPanel.setLayout(layout);
		
		GridBagConstraints layoutConstraints = new GridBagConstraints();
		layoutConstraints.fill = GridBagConstraints.HORIZONTAL;
		
		new SchedulePanels();
		// Days of week
		sundayBox = new JCheckBox(Messages.getInstance().getString("LBL_WEEKDAY_SUNDAY"));
		mondayBox = new JCheckBox(Messages.getInstance().getString("LBL_WEEKDAY_MONDAY"));
		tuesdayBox = new JCheckBox(Messages.getInstance().getString("LBL_WEEKDAY_TUESDAY"));
		wednesdayBox = new JCheckBox(Messages.getInstance().getString("LBL_WEEKDAY_WEDNESDAY"));
		thursdayBox = new JCheckBox(Messages.getInstance().getString("LBL_WEEKDAY_THURSDAY"));
		fridayBox = new JCheckBox(Messages.getInstance().getString("LBL_WEEKDAY_FRIDAY"));
		saturdayBox = new JCheckBox(Messages.getInstance().getString("LBL_WEEKDAY_SATURDAY"));

		hourCombo = new JComboBox<String>();
		minuteCombo = new JComboBox<String>();
		
		// The checkboxes and combos are kept in fields, so setWeekdaysMask, getWeekdaysMask and
		// buildBackupSettings read them directly, whatever panel SchedulePanels builds around
		// them.
		weekdayPanel = SchedulePanels.createWeekdayPanel(
												sundayBox, 
												mondayBox, 
												tuesdayBox, 
												wednesdayBox, 
												thursdayBox, 
												fridayBox, 
												saturdayBox, 
												hourCombo, 
												minuteCombo, 
												panelSize,
												true);

		intervalPanel = new JPanel();
		
		// No layout manager: the controls below are placed by coordinates, with the minutes field
		// spanning x=120 to 160 and its unit label starting at x=160 on the y=80 row.
		intervalPanel.setLayout(null);
		intervalPanel.setPreferredSize(panelSize);

		JLabel titleLabel = new JLabel("<html><b>" + Messages.getInstance().getString("TTL_SCHEDULER_FOR_MAC") + "</b></html>", SwingConstants.LEFT);
		titleLabel.setSize(titleLabel.getPreferredSize());
		titleLabel.setLocation(0, 0);
		intervalPanel.add(titleLabel);
		
		JLabel descriptionLabel = new JLabel(Messages.getInstance().getString("LBL_SPECIFY_INTERVAL"));
		descriptionLabel.setBounds(0, 20, 280, 90);
		
		
		JLabel runsEveryLabel = new JLabel(Messages.getInstance().getString("LBL_RUNS_EVERY") + " ");
		runsEveryLabel.setSize(runsEveryLabel.getPreferredSize());
		runsEveryLabel.setLocation(0, 80);
		
		minutesField = new JTextField();
		minutesField.setSize(minutesField.getPreferredSize());
		minutesField.setBounds(120, 80, 40, 20);
		
		JLabel minutesLabel = new JLabel(" minutes ");
		minutesLabel.setSize(minutesLabel.getPreferredSize());
		minutesLabel.setLocation(160, 80);
		
		intervalPanel.add(descriptionLabel);
		intervalPanel.add(runsEveryLabel);
		intervalPanel.add(minutesField);
		intervalPanel.add(minutesLabel);
		
		layoutConstraints.gridx = 0;
		layoutConstraints.gridy = 0;
		layoutConstraints.gridheight = 7;
		
		JPanel panels = new JPanel();
		panels.setLayout(new GridBagLayout());
		GridBagConstraints panelConstraint = new GridBagConstraints();
		panelConstraint.gridx = 0;
		panelConstraint.gridy = 0;
		
		// Both panels take the same cell, gridx 0 and gridy 0, so they overlap; hideIntervalPanels
		// and the radio listeners keep only one visible.
		panels.add(weekdayPanel, panelConstraint);
		panels.add(intervalPanel, panelConstraint);
		
		weekdayPanel.setBorder(new EtchedBorder());
		
		contentPanel.add(panels, layoutConstraints);
		layoutConstraints.gridheight = 1;

		// Both panels start hidden; selecting weeklyRadio further down fires its listener and
		// reveals the weekday panel.
		hideIntervalPanels();
		add(contentPanel, BorderLayout.CENTER);
		
		JPanel buttonPanel = new JPanel();
		
		owner.saveButton = new JButton(Messages.getInstance().getString("BTN_SAVE"));
		owner.loadButtonIcon(owner.saveButton, "images/save.gif");
		owner.saveButton.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent arg0) {
				// On success the settings are saved and hiding the modal dialog returns control to
				// whoever showed it; the returned BackupSettings is not used here.
				if (owner.validateInput()) {
					owner.buildBackupSettings();
					owner.setVisible(false);
				} else
					JOptionPane.showMessageDialog(null, owner.errorMessage, "Warning", JOptionPane.WARNING_MESSAGE);				
			}
		});
	
		owner.cancelButton = new JButton(Messages.getInstance().getString("BTN_CANCEL"));
		owner.loadButtonIcon(owner.cancelButton, "images/cross.gif");
		owner.cancelButton.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent arg0) {
				// Hides without saving anything.
				owner.setVisible(false);
			}
		});
		owner.saveButton.setPreferredSize(new Dimension(95,28));
		owner.cancelButton.setPreferredSize(new Dimension(95,28));
		
		buttonPanel.setLayout(new FlowLayout());
		buttonPanel.add(owner.saveButton);
		buttonPanel.add(owner.cancelButton);
		
		add(buttonPanel, BorderLayout.SOUTH);
		
		// Must come after both panels exist and the listeners are attached. Selecting fires the
		// item listener, which shows the weekday panel as the default before the stored type is
		// applied.
		weeklyRadio.setSelected(true);

		BackupSettings bSettings = new BackupSettings(owner.profileName);
		bSettings.load();
		
		int type = bSettings.getBackupType();
		int scheduleHour = bSettings.getHour();
		int scheduleMinute = bSettings.getMinute();
		// setSelectedIndex uses the stored hour and minute as indexes, while buildBackupSettings
		// saves the item text, so the two agree only if item i of each combo reads i; e.g. hour 14
		// selects the fifteenth item. An index beyond the list makes JComboBox throw
		// IllegalArgumentException.
		if (type == 1) { // weekly type
			owner.weeklyRadio.setSelected(true);
			owner.weekdayPanel.setVisible(true);
			int maskWeekdays = bSettings.getWeekdays();
			owner.setWeekdaysMask(maskWeekdays);

			JComboBox combo1 = owner.hourCombo;
			JComboBox combo2 = owner.minuteCombo;
			combo1.setSelectedIndex(scheduleHour);
			combo2.setSelectedIndex(scheduleMinute);
		
		} else if (type == 2) {
			// Selecting fires the interval listener, which swaps the panels; the interval length
			// is kept in the minute value.
			owner.intervalRadio.setSelected(true);
			owner.intervalPanel.setVisible(true);
			owner.minutesField.setText(String.valueOf(scheduleMinute));

			// 0x7f sets all seven day bits (1+2+4+8+16+32+64 = 127), so switching to weekly shows
			// every day ticked.
			owner.setWeekdaysMask(0x7f);
		} else {

			// Any other stored type keeps the weekly default with every day ticked.
			owner.setWeekdaysMask(0x7f);
		}
		
		setResizable(false);
		// Fixed 500x300 size; no pack is done.
		setSize(500,300);
		setTitle(Messages.getInstance().getString("TTL_SCHEDULER_FOR_MAC"));
	}		
	
	/**
	 * Icon failures are only logged, so the dialog still builds without the image.
	 */
	private void loadButtonIcon(AbstractButton button, String imagePath) {
		try {			
			button.setIcon(new ImageIcon(getClass().getClassLoader().getResource(imagePath)));
		}
		catch(Exception exe) {
			Logging.Logger.log(
					30000,
					this,
					"Error loading " + imagePath + " file");
		}
	}

 	
	private String getWeekdaysMask() {
		
		// Each ticked day ORs in its bit; e.g. Monday and Friday give 2|32 = 34, returned as "34",
		// and no ticked day gives "0", which validateInput rejects.
		int mask = 0;
		if (sundayBox.isSelected()) {
			mask = mask | 1;
		}
		if (mondayBox.isSelected()) {
			mask = mask | 2;
		}
		if (tuesdayBox.isSelected()) {
			mask = mask | 4;
		}
		if (wednesdayBox.isSelected()) {
			mask = mask | 8;
		}
		if (thursdayBox.isSelected()) {
			mask = mask | 16;
		}
		if (fridayBox.isSelected()) {
			mask = mask | 32;
		}
		if (saturdayBox.isSelected()) {
			mask = mask | 64;
		}
		
		return String.valueOf(mask);
	}
	
	
	private void hideIntervalPanels() {

		weekdayPanel.setVisible(false);
		intervalPanel.setVisible(false);

	}

	public final BackupSettings buildBackupSettings() {
		
		
		// Stays 1 if neither radio is selected, in which case only the type is saved.
		int type = 1; // weekly backup
		
		BackupSettings bSettings = new BackupSettings(profileName);
		
		if (weeklyRadio.isSelected()) {
			type = 1;
			
			String strWeekMask = getWeekdaysMask();

			// Hour and minute are saved as the selected items' text, not their indexes.
			String strHour = hourCombo.getItemAt((hourCombo.getSelectedIndex())).toString();
			String strMin = minuteCombo.getItemAt((minuteCombo.getSelectedIndex())).toString();
			
			bSettings.setMinute(strMin);
			bSettings.setHour(strHour);
		
			bSettings.setWeekdays(strWeekMask);
			
		} else if (intervalRadio.isSelected()) {
			type = 2; // Interval type
			
			String minutes = minutesField.getText();
			// Stored exactly as typed; when called from the save listener, validateInput has
			// already required a positive integer.
			bSettings.setMinute(minutes);
		}
			

		// Set the backup type, i.e, "Weekly" or "Interval"
		bSettings.setBackupType(type);

		// The object returned is the one just persisted.
		bSettings.save();		
		
		return bSettings;
	}
	
	// set the weekday mask for the selected auto-backup option
	private void setWeekdaysMask(int mask) {
		// Inverse of getWeekdaysMask: 34 ticks Monday (34&2) and Friday (34&32) and clears the
		// other days; bits above 64 are ignored.
		sundayBox.setSelected((mask & 1) == 1);
		mondayBox.setSelected((mask & 2) == 2);
		tuesdayBox.setSelected((mask & 4) == 4);
		wednesdayBox.setSelected((mask & 8) == 8);
		thursdayBox.setSelected((mask & 16) == 16);
		fridayBox.setSelected((mask & 32) == 32);
		saturdayBox.setSelected((mask & 64) == 64);
	}

	private boolean validateInput() {
		
		// business logic validation
		
		StringBuilder errorBuffer = new StringBuilder();
		
		if (weeklyRadio.isSelected()) {
			String strWeekMask = getWeekdaysMask();
			// Weekly mode needs at least one ticked day.
			if (strWeekMask.equals("0")) {
				errorBuffer.append(Messages.getInstance().getString("ERROR_SELECT_A_WEEKDAY") + ClientSupport.ClientUtils.lineSeparator);
			}
		} else if (intervalRadio.isSelected()) {
			String m = minutesField.getText();
			if (m.equals("")) {
				errorBuffer.append( Messages.getInstance().getString(Messages.getInstance().getString("ERROR_NO_MINUTE_FIELD_SPECIFIED")) + ClientSupport.ClientUtils.lineSeparator);
			} else {
				try {
					// Parsing is strict: "15" passes, " 15" or "abc" throw and report the
					// missing-minutes error, and "0" or "-5" report the greater-than-zero error.
					int minutes = Integer.parseInt(m);
					if (minutes <= 0) {
						errorBuffer.append(Messages.getInstance().getString("ERROR_VAL_GT_ZERO") + ClientSupport.ClientUtils.lineSeparator);						
					}
				} catch (Exception exe) {
					errorBuffer.append(Messages.getInstance().getString("ERROR_NO_MINUTE_FIELD_SPECIFIED") + ClientSupport.ClientUtils.lineSeparator);
				}
			}
		}
		
		
		// Each failure added one line, so an empty buffer means valid; errorMessage is overwritten
		// only on failure.
		if (errorBuffer.toString().equals(""))
			return true;
		else
			errorMessage = errorBuffer.toString();
		
		return false;
	}
}
