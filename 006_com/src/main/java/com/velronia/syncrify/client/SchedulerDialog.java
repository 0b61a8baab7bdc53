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
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EtchedBorder;

import com.velronia.archive.CommonUtils;
import com.velronia.logging.Logger2;
import com.velronia.ui.widgets.GradientLabel;

/**
 * Modal dialog that edits one profile's schedule as either a once-a-day run on chosen weekdays or
 * a repeat every N minutes. It loads the stored ProfileSchedule when built and saves it
 * through buildSchedule.
 */
@SuppressWarnings("serial")
public final class SchedulerDialog extends JDialog {	
	
	private String profileName = null;
	private JPanel mainPanel = null;
	JPanel weekdayPanel = null;
	JPanel intervalPanel = null;
	
	
	/*
	 * This dialog will show to two groups of users:
	 * 		<li> Those who want a once a day backup
	 * 		<li> Those who want backup every so many minutes
	 */
	private JRadioButton runOnceRadio = null, intervalRadio = null;
	private JCheckBox sundayBox = null;
	private JCheckBox mondayBox = null;
	private JCheckBox tuesdayBox = null;
	private JCheckBox wednesdayBox = null;
	private JCheckBox thursdayBox = null;
	private JCheckBox fridayBox = null;
	private JCheckBox saturdayBox = null;
	private JComboBox hourCombo = null;
	private JComboBox minuteCombo = null;
	private JTextField intervalField = null;
	
	private JButton saveButton = null;
	private JButton cancelButton = null;
	
	String errorMessage = "";
	
	private Dimension panelSize = new Dimension(320, 190);
	
	/**
	 * The dialog is modal, so showing it blocks the caller until it is hidden.
	 */
	public SchedulerDialog(Frame f, String profileName ) {
		super(f, true);
		
		// Name of the profile whose schedule is edited
		this.profileName = profileName;

		// Set the layout of the current panel
		setLayout( new BorderLayout());

		// North panel has nothing other than a style label. The others may or may not, but the top panel has the 
		// completely gradient background.
		GradientLabel north = new GradientLabel();
		north.setText("Profile name: \"" + this.profileName + "\"");
		north.setStartColor(Color.gray);
		north.setPreferredSize(new Dimension(450,30));
        add(north, BorderLayout.NORTH);
        
        
        
        JPanel myWest = new JPanel();
        myWest.setLayout( new GridLayout(7,1));
        runOnceRadio = new JRadioButton(Messages.getInstance().getString("CHK_RUN_ONCE_A_DAY"));
        runOnceRadio.addItemListener( new PrimaryPanelListener(this));
        intervalRadio = new JRadioButton(Messages.getInstance().getString("CHK_RUN_INVERVAL"));
        intervalRadio.addItemListener( new SecondaryPanelListener(this));
        myWest.add(runOnceRadio);	//row 0
        myWest.add(intervalRadio);	//row 1
        ButtonGroup bg = new ButtonGroup();
        bg.add(runOnceRadio); bg.add(intervalRadio); 
        add(myWest, BorderLayout.WEST);

        
		/* The center panel may change based on which radio button is selected. But this panel will have accurate title and description
		* etc.
		*/
        mainPanel = new JPanel();
        GridBagLayout centerGridBag = new GridBagLayout(); 
        mainPanel.setLayout(centerGridBag);
        
        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.HORIZONTAL;
        
        // -------Once a day option panel -------------------
		// CHECKBOX - checkbox on left and time on the right
		
    	
        
        	JPanel onceaday = new JPanel();
        	// Null layout means every child needs explicit bounds. A child added without setSize
        	// or setBounds stays 0x0 and is never seen.
        	onceaday.setLayout(null);	// we will use absolute positioning
        	onceaday.setPreferredSize(panelSize);
        	
        	JLabel lbl = new JLabel( "<html><b>" + Messages.getInstance().getString("LBL_SCHEDULER_SETTINGS") + "</b></html>", SwingConstants.LEFT);	// Scheduler title
        	lbl.setSize(lbl.getPreferredSize());
        	lbl.setLocation(0,0);
        	onceaday.add(lbl);
        	
        	
        	// weekday
        	sundayBox = new JCheckBox(Messages.getInstance().getString("LBL_WEEKDAY_SUNDAY"));
        	// Weekday boxes are stacked 20 pixels apart, from y=20 for Sunday down to y=140 for
        	// Saturday. That fits inside the 190-pixel panel height.
        	sundayBox.setSize(sundayBox.getPreferredSize());
        	sundayBox.setLocation(0,20);
        	mondayBox = new JCheckBox(Messages.getInstance().getString("LBL_WEEKDAY_MONDAY"));
        	mondayBox.setSize(mondayBox.getPreferredSize());
        	mondayBox.setLocation(0,40);
        	tuesdayBox = new JCheckBox(Messages.getInstance().getString("LBL_WEEKDAY_TUESDAY"));
        	tuesdayBox.setSize(tuesdayBox.getPreferredSize());
        	tuesdayBox.setLocation(0,60);
        	wednesdayBox = new JCheckBox(Messages.getInstance().getString("LBL_WEEKDAY_WEDNESDAY"));
        	wednesdayBox.setSize(wednesdayBox.getPreferredSize());
        	wednesdayBox.setLocation(0,80);
        	thursdayBox = new JCheckBox(Messages.getInstance().getString("LBL_WEEKDAY_THURSDAY"));
        	thursdayBox.setSize(thursdayBox.getPreferredSize());
        	thursdayBox.setLocation(0,100);
        	fridayBox = new JCheckBox(Messages.getInstance().getString("LBL_WEEKDAY_FRIDAY"));
        	fridayBox.setSize(fridayBox.getPreferredSize());
        	fridayBox.setLocation(0,120);
        	saturdayBox = new JCheckBox(Messages.getInstance().getString("LBL_WEEKDAY_SATURDAY"));
        	saturdayBox.setSize(saturdayBox.getPreferredSize());
        	saturdayBox.setLocation(0,140);
        	onceaday.add(sundayBox);
        	onceaday.add(mondayBox);
        	onceaday.add(tuesdayBox);
        	onceaday.add(wednesdayBox);
        	onceaday.add(thursdayBox);
        	onceaday.add(fridayBox);
        	onceaday.add(saturdayBox);
        	

        	lbl = new JLabel("<html>" + Messages.getInstance().getString("LBL_CHOOSE_WEEKDAY") + "</html>");	// Choose at least one weekday
        	lbl.setBounds(140,5,190,75);
        	onceaday.add(lbl);

        	lbl = new JLabel("<html><u><b>" + Messages.getInstance().getString("LBL_TIME_OF_DAY") + ":</b></u></html>");	// Time of day:
        	lbl.setBounds(140,90,140,25);

        	String[] hours = SchedulerDialog.hourItems();
        	String[] minutes = SchedulerDialog.minuteItems();
        	JLabel hourLabel = new JLabel("Hour");	// Label that says "Hour"
        	hourLabel.setBounds(140,115,45,20);
        	hourCombo = new JComboBox(hours);
        	hourCombo.setBounds(140,135,75,20);
        		JLabel minuteLabel = new JLabel("Min.");	// Label that says "Min."
        		minuteLabel.setBounds(230,115,45,20);
        	minuteCombo = new JComboBox(minutes);
        	minuteCombo.setBounds(230,135,75,20);
        	onceaday.add(hourCombo);
        	onceaday.add(minuteCombo);
        	onceaday.add(lbl);
        	onceaday.add(hourLabel);
        	onceaday.add(minuteLabel);
        
        	// Kept as a field so that the radio listeners and hideOptionPanels can toggle it.
        	weekdayPanel = onceaday;


        // --------- Repeat every so many minutes option ------------
            // An interval in minutes. The field, followed by the minutes label to state the interval unit
            
            JPanel interval = new JPanel();
            interval.setLayout(null);
            interval.setPreferredSize(panelSize);
        	JLabel label = new JLabel("<html><b>" + Messages.getInstance().getString("TTL_SCHEDULER_FOR_MAC") + "</b></html>", SwingConstants.LEFT);
        	label.setSize(label.getPreferredSize());
        	label.setLocation(0,0);
        	interval.add(label);
        	
        	label = new JLabel(Messages.getInstance().getString("LBL_SPECIFY_INTERVAL"));
        	label.setBounds(0,20,280,90);
        	interval.add(label);

        	label = new JLabel(Messages.getInstance().getString("LBL_RUNS_EVERY") + " ");
        	label.setSize(label.getPreferredSize());
        	label.setLocation(0,80);
        	interval.add(label);
        	
        	intervalField = new JTextField();
        	intervalField.setSize(intervalField.getPreferredSize());
        	// setBounds overrides the preferred size set on the line before, so the field is
        	// always 40x20.
        	intervalField.setBounds(120,80,40,20);
        	interval.add(intervalField);

        	label = new JLabel(" minutes ");
        	label.setSize(label.getPreferredSize());
        	label.setLocation(160,80);
        	interval.add(label);

        	intervalPanel = interval;


        	
        	
    	// ------ Add main panel (at any given point in time, this panel will hold nothing or an interval panel or an onceaday panel ------ 
		// The definition of main panel
		c.gridx = 0;
		c.gridy = 0;
		c.gridheight = 7;
        
        // Add a container panel
		JPanel optionpanels = new JPanel();
		optionpanels.setLayout(new GridBagLayout());
		GridBagConstraints cc = new GridBagConstraints();        
		cc.gridx = 0;
		cc.gridy = 0;
		// Both option panels share cell 0,0 and overlap. Only one should be visible at a time, or
		// the two will draw over each other.
		optionpanels.add(weekdayPanel, cc);
		optionpanels.add(intervalPanel, cc);
		weekdayPanel.setBorder(new EtchedBorder());
		
		mainPanel.add(optionpanels, c);
		c.gridheight = 1;

        // Hide the option panels initially
		hideOptionPanels();

		add(mainPanel, BorderLayout.CENTER);

		// BOTTOM PANEL
        // SAVE and CANCEL buttons
        JPanel buttonPanel = new JPanel();
        saveButton = new JButton(Messages.getInstance().getString("BTN_SAVE"));
        setButtonIcon(saveButton, "images/save.gif");
        saveButton.addActionListener( new SaveActionListener(this));
    	
        cancelButton = new JButton(Messages.getInstance().getString("BTN_CANCEL"));
        setButtonIcon(cancelButton, "images/cross.gif");
        cancelButton.addActionListener( new CancelActionListener(this));

        saveButton.setPreferredSize(new Dimension(95,28));
        cancelButton.setPreferredSize(new Dimension(95,28));
        buttonPanel.setLayout( new FlowLayout());
        buttonPanel.add(saveButton);
        buttonPanel.add(cancelButton);
        add(buttonPanel, BorderLayout.SOUTH);
        // END OF THE BOTTOM PANEL
        
        
		runOnceRadio.setSelected(true);    	// Initially, "run once a day" is selected. Later if needed, it will be changed.
		
		// Load the schedule, if exists at this point and set values accordingly!
		ProfileSchedule launchdSchedule = new ProfileSchedule(this.profileName);
		launchdSchedule.loadSettings();
		int type = launchdSchedule.getScheduleType();
		int hour = launchdSchedule.getHour();
		int minute = launchdSchedule.getMinute();

		// Type 1 restores the stored hour and minute directly as combo indices. They must lie in
		// 0..23 and 0..59, or setSelectedIndex throws.
		if ( type == 1) {	// once a day
			runOnceRadio.setSelected(true);
			weekdayPanel.setVisible(true);
			applyWeekdayMask( launchdSchedule.getDays());
			hourCombo.setSelectedIndex(hour);
			minuteCombo.setSelectedIndex(minute);
		} else { 		
			// Type 2 stores the interval length in the minute value.
			if ( type == 2) {	// every so many minutes
				intervalRadio.setSelected(true);
				intervalPanel.setVisible(true);
				intervalField.setText( "" + minute);
		
			} 
		
			// Default to all weekdays
			applyWeekdayMask( 127 );
		}

		this.setResizable(false);
		this.setSize(500,300);
		this.setTitle(Messages.getInstance().getString("TTL_SCHEDULER_FOR_MAC"));
		

	}

    private void setButtonIcon(AbstractButton btn, String iconFileName ) {
        try {
            // getSystemResource returns null if the image is missing, and ImageIcon then throws.
            // The catch only logs the problem, so the button keeps its text without an icon.
            btn.setIcon(new ImageIcon(ClassLoader.getSystemResource(iconFileName)));
        } catch( Exception ex) {
			Logger2.log(30000, this,  "Error loading " + iconFileName + " file");
        }
    }

      
    /**
     * This method will build an array of strings from "00" to "23"
     */
    private static String[] hourItems() {
        String[] tmp = new String[24];
        for (int i = 0; i <= 23; i++) {
            if ( i >= 0 && i <= 9 )
                tmp[i] = "0" + i;
            else 
                tmp[i] = "" + i;
        }
        return tmp;
    }

    /**
     * This method will build an array of strings from "00" to "59"
     */
    private static String[] minuteItems() {
        String[] tmp = new String[60];
        for (int i = 0; i <= 59; i++) {
            if ( i >= 0 && i <= 9 )
                tmp[i] = "0" + i;
            else 
                tmp[i] = "" + i;
        }
        return tmp;
    }
    
	// One bit per weekday, Sunday being the lowest bit
	private String buildWeekdayMask() {
		int mask = 0;
		if (sundayBox.isSelected() == true ) {
			mask = mask | 1;
		}
		if ( mondayBox.isSelected() == true ) {
			mask = mask | 2;
		}
		
		if ( tuesdayBox.isSelected() == true ){
			mask = mask | 4;
		}
		
		if ( wednesdayBox.isSelected() == true ){
			mask = mask | 8;
		}
		
		if ( thursdayBox.isSelected() == true ){
			mask = mask | 0x10;
		}
		
		if ( fridayBox.isSelected() == true ){
			mask = mask | 0x20;
		}
		
		if ( saturdayBox.isSelected() == true ){
			mask = mask | 0x40;
		}
		
		return "" + mask;

	}

    final void hideOptionPanels() {
    	weekdayPanel.setVisible(false);
    	intervalPanel.setVisible(false);
    }


    /**
     * Writes the dialog state into a new schedule for the profile, saves it and returns it. In
     * interval mode, only the minute value and the type are set. If neither radio is selected,
     * type stays 1 with no fields set.
     */
    public final ProfileSchedule buildSchedule() {

    	ProfileSchedule launchSchedule = new ProfileSchedule( this.profileName);

    	int type = 1;
    	if ( runOnceRadio.isSelected() == true ) {
    		type = 1;
    		String day = buildWeekdayMask();
    		// The combo items come from hourItems and minuteItems, so the values passed on are
    		// zero-padded strings such as "05".
    		String hour = hourCombo.getItemAt(hourCombo.getSelectedIndex()).toString();
    		String minute = minuteCombo.getItemAt(minuteCombo.getSelectedIndex()).toString();
    		launchSchedule.setMinute( minute);
    		launchSchedule.setHour( hour);
			launchSchedule.setDays(day);
    	} else {
        	if ( intervalRadio.isSelected() == true ) {
        		type = 2;
    			launchSchedule.setMinute( intervalField.getText() );
        	} 
    	}
    	launchSchedule.setScheduleType(type);
    	
    	launchSchedule.savePlist();

		return launchSchedule;
    }

	/**
	 * This is the inverse of buildWeekdayMask, using the same bit per day. Bits above 0x40 are
	 * ignored.
	 */
	private void applyWeekdayMask( int day ) {
		
		sundayBox.setSelected( ( day & 1) == 1);
		mondayBox.setSelected( ( day & 2) == 2);
		tuesdayBox.setSelected( ( day & 4) == 4);
		wednesdayBox.setSelected( ( day & 8) == 8);
		thursdayBox.setSelected( ( day & 0x10) == 16);
		fridayBox.setSelected( ( day & 0x20) == 32);
		saturdayBox.setSelected( ( day & 0x40) == 64);
	}
				
	/**
	 * Returns true when the current mode's input is usable. Otherwise it stores the messages, one
	 * per line, in errorMessage and returns false.
	 */
	final boolean validateInput() {
		StringBuilder errors = new StringBuilder();
		
		if ( runOnceRadio.isSelected() == true ) {
			String tmp = buildWeekdayMask();
			// A mask of "0" means no weekday box is ticked.
			if ( tmp.equals("0") ){
				errors.append( Messages.getInstance().getString("ERROR_SELECT_A_WEEKDAY") + CommonUtils.LINE_SEPARATOR);
			}
		
		} else {
			if ( intervalRadio.isSelected()  ){
				String tmp = "";
                tmp = intervalField.getText();
                if (tmp.equals("")){
                    // The text found under this key is itself used as a key for a second lookup.
                    errors.append( Messages.getInstance().getString(Messages.getInstance().getString("ERROR_NO_MINUTE_FIELD_SPECIFIED")) + CommonUtils.LINE_SEPARATOR);
                } else {
                    try { 
                        // Non-numeric text and values beyond the int range land in the catch block
                        // and report the same error as an empty field.
                        int interval = Integer.parseInt(tmp);
                        if ( interval <= 0 ){
                            errors.append( Messages.getInstance().getString("ERROR_VAL_GT_ZERO") + CommonUtils.LINE_SEPARATOR);
                        }
                    } catch (Exception e) {
                        errors.append( Messages.getInstance().getString("ERROR_NO_MINUTE_FIELD_SPECIFIED") + CommonUtils.LINE_SEPARATOR);
                    }
                }
						
			}
		}
		
		if ( errors.toString().equals("") ){
			return true;
		}
		
		this.errorMessage = errors.toString();
		
		return false;
		
	}


 
}
