/*
 * Lays out a scheduler options panel with absolute positions: the caller's checkboxes and date and
 * span components are stacked in a left column at their preferred sizes, and a right column holds
 * a weekday note plus hour and minute pickers filled with zero-padded values. The builder keeps no
 * state; it positions the given components and appends choices to the given combos.
 */
package com.velronia.syncrify.client;

import java.awt.Dimension;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public final class ScheduleFormBuilder {
	/**
	 * Returns "00" through "23"; values below ten get a leading zero so every entry has two
	 * characters.
	 */
	private static String[] hours() {
        String[] toReturn = new String[24];
        for (int i=0; i<=23; i++) {
        	if (i>=0 && i<=9) toReturn[i]  = "0"+i;
        	else toReturn[i]  = i+"";
        }
        return toReturn;
	}

	/**
	 * Same padding for minutes, giving "00" through "59".
	 */
	private static String[] minutes() {
		String[] minutes = new String[60];
		for (int i = 0; i<=59; i++) {
			if (i>=0 && i<=9) minutes[i]  = "0"+i;
			else minutes[i]  = i+"";
		}
		return minutes;
	}

	public final JPanel buildPanel(JCheckBox onceBox, JComponent onceDate, JCheckBox dailyBox
			, JCheckBox weeklyBox, JCheckBox hourlyBox, JComponent hourlySpan 
			, JComponent hourlySpanUnit, JComboBox selectHours, JComboBox selectMinutes, Dimension d
			, boolean includeLabel) {
		
		// Start with an "empty" panel
		JPanel topPanel = new JPanel();
		topPanel.setLayout(null);
		topPanel.setPreferredSize(d);
		
		int top = 0;
		
		// Section label: Scheduler Settings
		if (includeLabel) {
			JLabel lblSchedulerSettings = new JLabel("<html><b>" 
					+ Messages.getInstance().getString("LBL_SCHEDULER_SETTINGS") + "</b></html>", JLabel.LEFT);
			lblSchedulerSettings.setSize(lblSchedulerSettings.getPreferredSize());
			lblSchedulerSettings.setLocation(0, top);
			topPanel.add(lblSchedulerSettings);
		}
		
		
		// Run only once
		int sizeConst = 0;
		// Without the label the column shifts up by 20: the first row lands at 18 - 20 = -2
		// instead of 18, and each later row is 18 lower, so with the label rows sit at 18, 36, 54,
		// 72, 90, 108 and 126, without it at -2, 16 and so on up to 106.
		if (!includeLabel) sizeConst = 20; // no label
		int verticalSpacing = 18;
		top += verticalSpacing-(sizeConst);
		
		onceBox.setSize(onceBox.getPreferredSize());
		onceBox.setLocation(0, top);
		
		// Date Selection panel
		top+=verticalSpacing;
		onceDate.setSize(onceDate.getPreferredSize());
		onceDate.setLocation(0, top);
		
		// Run daily
		top+=verticalSpacing;
		dailyBox.setSize(dailyBox.getPreferredSize());
		dailyBox.setLocation(0, top);
		
		// Run weekly
		top+=verticalSpacing;
		weeklyBox.setSize(weeklyBox.getPreferredSize());
		weeklyBox.setLocation(0, top);
		
		// Run hourly
		top+=verticalSpacing;
		hourlyBox.setSize(hourlyBox.getPreferredSize());
		hourlyBox.setLocation(0, top);
		
		// Hourly span
		top+=verticalSpacing;
		hourlySpan.setSize(hourlySpan.getPreferredSize());
		hourlySpan.setLocation(0, top);

		// Hourly span units
		top+=verticalSpacing;
		hourlySpanUnit.setSize(hourlySpanUnit.getPreferredSize());
		hourlySpanUnit.setLocation(0, top);

		topPanel.add(onceBox);
		topPanel.add(onceDate);
		topPanel.add(dailyBox);
        topPanel.add(weeklyBox);
        topPanel.add(hourlyBox);
        topPanel.add(hourlySpan);
        topPanel.add(hourlySpanUnit);

        // The right column restarts near the top: the weekday note at 5 or 0, the time heading at
        // 90 or 55, and after adding 45 the pickers at 135 or 100, with their labels 20 pixels
        // above.
        top = includeLabel? 5 : 0; 
        // Things around Weekly box
        JLabel starting = new JLabel("<html>" 
        		+ Messages.getInstance().getString("LBL_CHOOSE_WEEKDAY") + "</html>");
        starting.setBounds(140, top, 190, 75);
        top = includeLabel? 90 : 55;
        JLabel daytime = new JLabel("<html><u><b>" 
        		+ Messages.getInstance().getString("LBL_TIME_OF_DAY") + ":</b></u></html>");
        daytime.setBounds(140, top, 140, 25);
        
        String[] hours = hours();
        String[] minutes = minutes();
        top+=45;
        
        // Hour label
        JLabel hour = new JLabel("Hour");
        hour.setBounds(140, top-20, 45, 20);
        
        // Hour
        for (int i=0; i<24; i++) ((DefaultComboBoxModel) selectHours.getModel()).addElement(hours[i]);
        selectHours.setBounds(140, top, 75, 20);

        // Minutes label
        JLabel min = new JLabel("Min.");
        min.setBounds(230, top-20, 45, 20);

        // Min
        for (int i=0; i<60; i++)  ((DefaultComboBoxModel) selectMinutes.getModel()).addElement(minutes[i]);
        selectMinutes.setBounds(230, top, 75, 20);
        topPanel.add(starting);
        topPanel.add(selectHours);
        topPanel.add(selectMinutes);
        topPanel.add(daytime);
        topPanel.add(hour);
        topPanel.add(min);
        
        return topPanel;
	}
}
