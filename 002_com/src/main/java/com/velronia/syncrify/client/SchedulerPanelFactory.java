/*
 * Produces two-character hour and minute labels and places seven day check boxes, a weekday
 * caption, a time caption and hour and minute combo boxes at fixed pixel positions on a panel with
 * no layout manager. createSchedulePanel fills the caller's combo models from getHours and
 * getMinutes. Those models must therefore be DefaultComboBoxModel instances, and they should start
 * empty, or the entries are appended after whatever is already there.
 */
package com.velronia.syncrify.client;

import java.awt.Dimension;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Builds the weekly schedule panel and the hour and minute lists.
 * 
 */
public final class SchedulerPanelFactory {
            
    /**
     * Returns string array containing the hours 00 to 23.
     */
    public static String[] getHours(){
        String[] hour = new String[24];
        for( int i=0; i<=23; i++){
            // Values below ten get a leading zero so each entry is two characters, e.g. 7 becomes
            // "07" and 15 stays "15".
            if( i>=0 && i<=9 ) hour[i] = ("0" + i);
            else               hour[i] = (""+i);
        }   
        return hour;
    }
    
    /**
     * Returns string array containing the minutes 00 to 59.
     */
    public static String[] getMinutes(){
        String[] minute = new String[60];
        for( int i=0; i<=59; i++){
            // Same padding as the hours, so minute 5 reads "05".
            if( i>=0 && i<=9 ) minute[i] = ("0" + i);
            else               minute[i] = (""+i);
        }
        return minute;
    }
    
    /**
     * Lays out the day of week check boxes and the hour and minute selectors on one panel.
     * @param showHeader Whether to show header along with days of weeks
     */
    @SuppressWarnings("unchecked")
    public static JPanel createSchedulePanel( 
            JCheckBox chkDayOfWeekSun, JComponent chkDayOfWeekMon, JCheckBox chkDayOfWeekTue, JCheckBox chkDayOfWeekWed,
            JCheckBox chkDayOfWeekThu, JComponent chkDayOfWeekFri, JComponent chkDayOfWeekSat, JComboBox<String> selDayOfWeekHour, 
            JComboBox<String> selDayOfWeekMinute, Dimension dimNull, boolean showHeader ){ 
        
        JLabel lblDayOfWeekHeader /*Label for checkbox boxes*/, lblHr, lblMin;
        JLabel lblDayOfWeekHour /* Label for hr column*/, lblDayOfWeekMinute; /* Label for min column */
        
        JPanel retpanel = new JPanel();
        // With a null layout every child needs an explicit size and location, which is why each
        // component below gets setSize and setLocation or setBounds; dimNull only sets the
        // preferred size a parent layout sees.
        retpanel.setLayout( null );
        retpanel.setPreferredSize( dimNull );
        
        // Put big caption Backup Schedule
        if( showHeader ){
            JLabel lblHeader = new JLabel( "<html><b>" + Messages.getInstance().getString( "LBL_SCHEDULER_SETTINGS" ) + "</b></html>", JLabel.LEFT );
            lblHeader.setSize( lblHeader.getPreferredSize() );
            lblHeader.setLocation(0, 0 );
            retpanel.add( lblHeader );
        }
        
        // Without the header the check boxes shift up 20 pixels, so Sunday sits at y=18 with the
        // header and y=-2 without it.
        int diff = (showHeader ) ? 0: 20;
        int topGap = 0;
        
        // Add days of week
        chkDayOfWeekSun.setSize( chkDayOfWeekSun.getPreferredSize());
        // The assignment inside the argument seeds topGap, and each later day adds 18, so Saturday
        // lands at 18+6*18=126 when the header is shown.
        chkDayOfWeekSun.setLocation( 0, topGap = 0 + 18 - diff ); 
        chkDayOfWeekMon.setSize( chkDayOfWeekMon.getPreferredSize());
        chkDayOfWeekMon.setLocation( 0, topGap += 18 );
        chkDayOfWeekTue.setSize( chkDayOfWeekTue.getPreferredSize());
        chkDayOfWeekTue.setLocation( 0, topGap += 18 );
        chkDayOfWeekWed.setSize( chkDayOfWeekWed.getPreferredSize());
        chkDayOfWeekWed.setLocation( 0, topGap += 18 );
        chkDayOfWeekThu.setSize( chkDayOfWeekThu.getPreferredSize());
        chkDayOfWeekThu.setLocation( 0, topGap += 18 );
        chkDayOfWeekFri.setSize( chkDayOfWeekFri.getPreferredSize());
        chkDayOfWeekFri.setLocation( 0, topGap += 18 );
        chkDayOfWeekSat.setSize( chkDayOfWeekSat.getPreferredSize());
        chkDayOfWeekSat.setLocation( 0, topGap += 18 );
        retpanel.add( chkDayOfWeekSun );
        retpanel.add( chkDayOfWeekMon );
        retpanel.add( chkDayOfWeekTue );
        retpanel.add( chkDayOfWeekWed );
        retpanel.add( chkDayOfWeekThu );
        retpanel.add( chkDayOfWeekFri );
        retpanel.add( chkDayOfWeekSat );
            
        // The weekday caption sits at x=140, to the right of the check boxes, and 5 pixels down
        // when the header is shown.
        int top_gap = (showHeader)?5:0;
        // Add hour
        lblDayOfWeekHeader = new JLabel( "<html>" + Messages.getInstance().getString("LBL_CHOOSE_WEEKDAY") + "</html>" );
        lblDayOfWeekHeader.setBounds( 140, top_gap, 190, 75 );

        // The time caption goes at y=90 with the header and y=55 without it.
        top_gap = (showHeader)?90:55;
        JLabel lblDayOfWeekTime = new JLabel( "<html><u><b>" + Messages.getInstance().getString("LBL_TIME_OF_DAY") + ":</b></u></html>" );
        lblDayOfWeekTime.setBounds( 140, top_gap, 140, 25 );
       
        // Create hours
        String[] hour = getHours();
        String[] minute = getMinutes();
        
        // The combo boxes end up 45 pixels below the time caption, at y=135 or y=100, and their
        // labels sit 20 pixels above them.
        top_gap += 45;
        
        lblHr = new JLabel( "Hour" );
        lblHr.setBounds( 140, top_gap-20, 45, 20 );
        lblDayOfWeekHour = lblHr;       
        // Appends all 24 hours to the existing model contents; the raw cast needs a
        // DefaultComboBoxModel and is the reason for the unchecked suppression.
        for( int i=0; i < 24; i ++)
            ((DefaultComboBoxModel) selDayOfWeekHour.getModel()).addElement( hour[i] );
        
        selDayOfWeekHour.setBounds( 140, top_gap, 75, 20 );
        
        // Add minute
        lblMin = new JLabel( "Min." );
        lblMin.setBounds( 230, top_gap-20, 45, 20 );
        lblDayOfWeekMinute = lblMin;
        // Adds 60 minute entries the same way; this combo sits 90 pixels to the right of the hour
        // combo.
        for( int i=0; i < 60; i ++)
            ((DefaultComboBoxModel) selDayOfWeekMinute.getModel()).addElement( minute[i] );

        selDayOfWeekMinute.setBounds( 230, top_gap, 75, 20 );
        
        // Put everyhing to internal panel
        retpanel.add( lblDayOfWeekHeader );
        retpanel.add( (selDayOfWeekHour));
        retpanel.add( (selDayOfWeekMinute));
        retpanel.add( lblDayOfWeekTime );
        retpanel.add( lblDayOfWeekHour );
        retpanel.add( lblDayOfWeekMinute );
        return retpanel;
    }

    
}
