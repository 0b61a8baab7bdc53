package com.velronia.syncrify.client;

import app.build.AppConfig;
import com.velronia.syncrify.client.BackupCompletionListener;
import logging.AppLog;
import com.velronia.crypto.FileUtils;
import app.sysutil.PlatformUtils;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.TreeWillExpandListener;

@SuppressWarnings("serial")
public class SyncrifyClient extends JFrame implements BackupListener, BackupProgressListener, BackupCompletionListener, KeyListener, TreeWillExpandListener {

	public final static String encodedLabel = FileUtils.decode("DR@DKO^DQNL^NM");
	public final static String pidFileName = System.getProperty( "client.pid.file", "client.pid");
	
	public static String clientConfigPath;
	public static String clientSetting;
	public static String clientOption;
	
	private static String deleteScheduleLabel;
	static String addScheduleButtonText;

	static int selectedProfileIndex = -1; 
	JCheckBox checkSunday, checkMonday, checkTuesday, checkWednesday, checkThursday, checkFriday, checkSaturday;
	private JComboBox<String> hourCombo = new JComboBox<String>(), minuteCombo = new JComboBox<String>();
	JComboBox<String> scheduleTypeCombo;
	private JPanel contentPanel;
	private JTextField intervalField;
	private JLabel lastRunLabel, nextRunLabel;
	JButton applyButton;
	int selectedFolderIndex = -1;
	JMenuItem addFolderButton;
	JPasswordField encPasswordField;
	private JPasswordField confirmPasswordField;
	private JCheckBox sendEmailBox = null;
	private JCheckBox compressDataBox = null;
	JCheckBox deleteFromServerBox = null;
	JCheckBox encryptCheckBox = null;
	JCheckBox versioningBox = null;
	private JCheckBox twoWaySyncBox = null;
	JCheckBox useVssBox = null;
	private JTextField emailAddressField = null;
	ScheduleHandler scheduleHandler = null;
	JButton scheduleButton;
	private JButton deleteScheduleButton;
	private JTextArea descriptionArea;
	private JLabel encPasswordLabel, retypePasswordLabel;
	JComboBox<String> backupDirectionCombo;
	private EmptyBorder emptyBorder;
	private boolean suppressDirectionEvents;
	
	/**
	 * Builds the Scheduler, Advanced and Encryption tabs. Each tab is added only when its
	 * AppConfig switch allows it. The advanced and encryption widgets are always created and
	 * wired, so their fields are non-null after this call even when their tab is hidden.
	 */
	private JTabbedPane createTabbedPane() {
		
		contentPanel = new JPanel();
		JPanel advancedTabPanel = new JPanel();
		JPanel encryptionTabPanel = new JPanel();
		
		JTabbedPane tabbedPane = new JTabbedPane();
		
		{
			ImageIcon icon1 = null, icon2 = null, icon3 = null;
			// ImageIcon throws NullPointerException when getResource returns null for a missing
			// image. The catch keeps the window usable: icons not yet loaded stay null, and addTab
			// accepts a null icon.
			try {
				icon1 = new ImageIcon( getClass().getClassLoader().getResource( "images/scheduler.gif"));
				icon2 = new ImageIcon( getClass().getClassLoader().getResource( "images/advanced.gif"));
				icon3 = new ImageIcon( getClass().getClassLoader().getResource( "images/lock.gif"));
			} catch ( NullPointerException npe) {
				AppLog.log( 30000, this, "Unable to locate images for tabs. ");
			}
			
			// The handler is picked by platform only on the first call and reused afterwards;
			// DefaultScheduleHandler covers anything that is not Windows, Linux or Mac.
			if ( scheduleHandler == null) {
				scheduleHandler = PlatformUtils.isWindows() ? new WindowsScheduleHandler() : (PlatformUtils.isLinux() ? new LinuxScheduleHandler() : (PlatformUtils.isMac() ? new MacScheduleHandler() :new DefaultScheduleHandler()));
			}
			
			// ******** SCHEDULING  ******** 
			if ( scheduleHandler.isSupported() && AppConfig.getInstance().isSchedulerEnabled()) {
				tabbedPane.addTab( Messages.getInstance().get("TAB_SCHEDULER"), icon1, contentPanel, Messages.getInstance().get("TTP_SCHEDULING_OPTION"));
				
				// With a scheduler installed, the inline daily/interval/disabled editor is built.
				// Otherwise the tab shows a read-only description with modify and delete buttons.
				if (isSchedulerInstalled( 15)) {
					
					contentPanel.setLayout( new BorderLayout());
					JPanel panel = new JPanel();
					FlowLayout layout = new FlowLayout();
					layout.setAlignment( FlowLayout.LEFT);
					layout.setHgap( 1);
					panel.setLayout( layout);
					
					String [] scheduleTypes = new String [] {Messages.getInstance().get("LBL_SCHED_TYPE_DAILY"), 
							Messages.getInstance().get("LBL_SCHED_TYPE_INTERVAL"),
							Messages.getInstance().get("LBL_SCHED_TYPE_DISABLED")
							};
					JLabel label = new JLabel( "<html><b>" + Messages.getInstance().get("MENU_OPTIONS") + ":</b></html>");
					scheduleTypeCombo = new JComboBox<String>( scheduleTypes);
					lastRunLabel = new JLabel( "Unknown");
					nextRunLabel = new JLabel( "Unknown");
					
					panel.add( label);
					panel.add( scheduleTypeCombo);
					panel.add( new JLabel( "<html><b>&nbsp;&nbsp;&nbsp;" + Messages.getInstance().get("LBL_LAST_RAN") + ": </b></html>"));
					panel.add( lastRunLabel);
					panel.add( new JLabel( "<html><b>&nbsp;&nbsp;&nbsp;" + Messages.getInstance().get("LBL_NEXT_RUN") + ": </b></html>"));
					panel.add( nextRunLabel);
					
					// One card per schedule type, switched by the combo
					JPanel detailsPanel = new JPanel();
					// The card names added to this panel are the same message strings as the combo
					// items. If a schedule type is added, renamed or reordered, change both places
					// together.
					CardLayout cardLayout = new CardLayout();
					detailsPanel.setLayout( cardLayout);
					scheduleTypeCombo.addActionListener( new ScheduleTypeListener( this, cardLayout, detailsPanel));
	
					JPanel dailyDetailsPanel = new JPanel();
					new SchedulePanels();
					final Dimension panelSize = new Dimension( 350, 250);
					checkSunday = new JCheckBox( Messages.getInstance().get("LBL_WEEKDAY_SUNDAY"));
					checkMonday = new JCheckBox( Messages.getInstance().get("LBL_WEEKDAY_MONDAY"));
					checkTuesday = new JCheckBox( Messages.getInstance().get("LBL_WEEKDAY_TUESDAY"));
					checkWednesday = new JCheckBox( Messages.getInstance().get("LBL_WEEKDAY_WEDNESDAY"));
					checkThursday = new JCheckBox( Messages.getInstance().get("LBL_WEEKDAY_THURSDAY"));
					checkFriday = new JCheckBox( Messages.getInstance().get("LBL_WEEKDAY_FRIDAY"));
					checkSaturday = new JCheckBox( Messages.getInstance().get("LBL_WEEKDAY_SATURDAY"));
	
					dailyDetailsPanel = SchedulePanels.createDailyPanel(checkSunday, checkMonday, checkTuesday, checkWednesday, 
							checkThursday, checkFriday, checkSaturday, hourCombo, minuteCombo, 
							panelSize, false);
					// One shared listener watches every day box and the time combos, so any change
					// to the daily schedule goes through ScheduleChangeListener.
					ScheduleChangeListener listener = new ScheduleChangeListener( this);
					checkSunday.addActionListener( listener);
					checkMonday.addActionListener( listener);
					checkTuesday.addActionListener( listener);
					checkWednesday.addActionListener( listener);
					checkThursday.addActionListener( listener);
					checkFriday.addActionListener( listener);
					checkSaturday.addActionListener( listener);
					hourCombo.addActionListener( listener);
					minuteCombo.addActionListener( listener);
					
					JPanel intervalPanel = new JPanel();
					// With a null layout nothing is sized automatically. Every child below needs
					// an explicit size or bounds, or it has zero size and does not show.
					intervalPanel.setLayout( null);
					JLabel explanatoryLabel = new JLabel( "<html><b>" + Messages.getInstance().get("TTL_SCHEDULING_INTERVAL") + "</b></html>", SwingConstants.LEFT);
					explanatoryLabel.setSize( explanatoryLabel.getPreferredSize());
					explanatoryLabel.setLocation( 50, 10);
					intervalPanel.add( explanatoryLabel);
					
					JLabel lblSpecifyInterval = new JLabel( Messages.getInstance().get("LBL_SPECIFY_INTERVAL"));
					lblSpecifyInterval.setBounds(50, 20, 280, 90);
					JLabel label3 = new JLabel( Messages.getInstance().get("LBL_RUNS_EVERY") + " ");
					label3.setSize( label3.getPreferredSize());
					label3.setLocation( 50, 80);
					intervalField = new JTextField();
					intervalField.setSize( intervalField.getPreferredSize());
					intervalField.setBounds(170, 80, 40, 20);
					// Typing in the interval field is handled by IntervalKeyListener; the value is
					// entered in minutes, matching the label beside it.
					intervalField.addKeyListener( new IntervalKeyListener( this));
					JLabel label5 = new JLabel( " minutes ");
					label5.setSize( label5.getPreferredSize());
					label5.setLocation( 210, 80);
					intervalPanel.add( lblSpecifyInterval);
					intervalPanel.add( label3);
					intervalPanel.add( intervalField);
					intervalPanel.add( label5);
					
					JPanel disabledPanel = new JPanel();
					disabledPanel.add( new JLabel( "<html><b><h2>" + Messages.getInstance().get("TTL_SCHEDULING_DISABLED") + "</h2></b></html>"));
					
					detailsPanel.add( dailyDetailsPanel, Messages.getInstance().get("LBL_SCHED_TYPE_DAILY"));
					detailsPanel.add( intervalPanel, Messages.getInstance().get("LBL_SCHED_TYPE_INTERVAL"));
					detailsPanel.add( disabledPanel, Messages.getInstance().get("LBL_SCHED_TYPE_DISABLED"));
					
					contentPanel.add( panel, BorderLayout.NORTH);
					contentPanel.add( detailsPanel, BorderLayout.CENTER);
				} else {
					contentPanel.setLayout( new BorderLayout());
					descriptionArea = new JTextArea(); 
					scheduleButton = new JButton( addScheduleButtonText);
					deleteScheduleButton = new JButton( deleteScheduleLabel);
	
					JPanel tempButtonsPanel = new JPanel();
					// GridLayout(0, 1) stacks the buttons in one column with as many rows as are
					// added. The two blank labels pad the column so the buttons do not stretch to
					// the full height.
					GridLayout gridLayout = new GridLayout( 0, 1); 
					gridLayout.setVgap( 5);
					tempButtonsPanel.setLayout( gridLayout); 
					tempButtonsPanel.add( scheduleButton);
					tempButtonsPanel.add( deleteScheduleButton);
					tempButtonsPanel.add( new JLabel( " "));
					tempButtonsPanel.add( new JLabel( " "));
					
					setButtonIcon( scheduleButton, "images/modifySchedule.gif");
					setButtonIcon( deleteScheduleButton, "images/deleteSchedule.gif");
					deleteScheduleButton.setToolTipText( Messages.getInstance().get("TTP_BTN_DELETE_TASK"));
					
					descriptionArea.setFont( new Font( "Courier New", Font.PLAIN, 11));
					descriptionArea.setWrapStyleWord( true);
					descriptionArea.setLineWrap( true);
					descriptionArea.setEditable( false);
	
					JPanel temp = new JPanel();
					temp.setBorder( emptyBorder);
					temp.setLayout( new BorderLayout());
					temp.add( descriptionArea, BorderLayout.CENTER);
					
					scheduleButton.addActionListener( new ModifyScheduleListener( this));
					deleteScheduleButton.addActionListener( new DeleteScheduleListener(this));
					scheduleButton.setPreferredSize( new Dimension( 100, 10));
					deleteScheduleButton.setPreferredSize( new Dimension( 100, 10));
					contentPanel.add( temp, BorderLayout.CENTER);
					contentPanel.add( tempButtonsPanel, BorderLayout.EAST);
				}					
			}
	
			// ******** ADVANCED  ******** 
			if (AppConfig.getInstance().isAdvancedTabEnabled()){
				tabbedPane.addTab( Messages.getInstance().get("TAB_ADVANCED"), icon2, advancedTabPanel, Messages.getInstance().get("TTP_TAB_ADVANCED"));
			}
			
			// ******** ENCRYPTION  ******** 
			if (AppConfig.getInstance().isEncryptionTabEnabled()){
				tabbedPane.addTab( Messages.getInstance().get("TAB_ENCRYPTION"), icon3, encryptionTabPanel, Messages.getInstance().get("TTP_TAB_ENCRYPTION"));
			}
		}

		// Add the checkboxes to advanced tab
		advancedTabPanel.setLayout( new GridLayout( 6, 0));
		// Absolute positioning; every encryption component gets an explicit location and size
		// below.
		encryptionTabPanel.setLayout( null);
		
		encryptCheckBox = new JCheckBox( Messages.getInstance().get("CHK_ENCRYPTION"));
		encryptCheckBox.addActionListener( new ActionListener() {
			public final void actionPerformed( ActionEvent e) {
				// applyButton is not created here, so it must be assigned before the user can
				// click any of these controls. Otherwise the listeners would hit a null.
				onEncryptionToggled( true);
				applyButton.setEnabled( true);
			}
		});
		
		sendEmailBox = new JCheckBox( Messages.getInstance().get("CHK_SEND_EMAIL"));
		compressDataBox = new JCheckBox( Messages.getInstance().get("CHK_COMPRESS_DATA"));
		deleteFromServerBox = new JCheckBox( Messages.getInstance().get("CHK_DELETE_FILES"));
		emailAddressField = new JTextField( "");
		versioningBox = new JCheckBox( Messages.getInstance().get("CHK_VERSIONING"));
		twoWaySyncBox = new JCheckBox( Messages.getInstance().get("CHK_TWO_WAY_SYNC"));
		useVssBox = new JCheckBox( Messages.getInstance().get("CHK_USE_VSS"));

		// Backup direction combo
		Vector<String> directions = new Vector<String>( 3);
		directions.add( Messages.getInstance().get("LBL_DIRECTION_C2S"));
		directions.add( Messages.getInstance().get("CHK_TWO_WAY_SYNC"));
		directions.add( Messages.getInstance().get("LBL_DIRECTION_S2C"));
		backupDirectionCombo = new JComboBox<String>( directions);
		
		// The VSS option can only be turned on under Windows.
		useVssBox.setEnabled( PlatformUtils.isWindows());
		
		JLabel lblWhatIsVersioning = new JLabel( "<html><u><b>" + Messages.getInstance().get("LBL_WHAT_IS_THIS") + "</b></u></html>");
		lblWhatIsVersioning.setCursor( Cursor.getPredefinedCursor( Cursor.HAND_CURSOR));
		lblWhatIsVersioning.addMouseListener( new MouseAdapter() {
			@Override
			public final void mouseClicked( MouseEvent arg0) {
				openUrl( AppConfig.getInstance().getHelpUrl() + "SyncrifyVersioning.htm");
			}
		});
		lblWhatIsVersioning.setForeground( Color.blue);
		lblWhatIsVersioning.setToolTipText( Messages.getInstance().get("TTP_LBL_CLICK_FOR_MORE_INFO"));
		lblWhatIsVersioning.setLocation( 140, 10);
		lblWhatIsVersioning.setSize( 130, 20);
		
		JLabel lblWhatDirection = new JLabel( "<html><u><b>" + Messages.getInstance().get("LBL_WHAT_IS_THIS") + "</b></u></html>");
		lblWhatDirection.setCursor( Cursor.getPredefinedCursor( Cursor.HAND_CURSOR));
		lblWhatDirection.addMouseListener( new MouseAdapter() {
			@Override
			public final void mouseClicked( MouseEvent arg0) {
				openUrl( AppConfig.getInstance().getHelpUrl() + "SyncrifyDirection.htm");
			}
		});
		lblWhatDirection.setForeground( Color.blue);
		lblWhatDirection.setToolTipText( Messages.getInstance().get("TTP_LBL_CLICK_FOR_MORE_INFO"));
		lblWhatDirection.setLocation( 140, 10);
		lblWhatDirection.setSize( 130, 20);
		
		JLabel lblWhatIsVSS = new JLabel( "<html><u><b>" + Messages.getInstance().get("LBL_WHAT_IS_THIS") + "</b></u></html>");
		lblWhatIsVSS.setCursor( Cursor.getPredefinedCursor( Cursor.HAND_CURSOR));
		lblWhatIsVSS.addMouseListener( new MouseAdapter() {
			@Override
			public final void mouseClicked( MouseEvent arg0) {
				openUrl( AppConfig.getInstance().getHelpUrl() + "SyncrifyVSS.htm");
			}
		});
		lblWhatIsVSS.setForeground( Color.blue);
		lblWhatIsVSS.setToolTipText( Messages.getInstance().get("TTP_LBL_CLICK_FOR_MORE_INFO"));
		lblWhatIsVSS.setLocation( 140, 10);
		lblWhatIsVSS.setSize( 130, 20);

		emailAddressField.setToolTipText( Messages.getInstance().get("TTP_EMAIL_RECIPIENTS"));
		sendEmailBox.setToolTipText( Messages.getInstance().get("TTP_CHK_SEND_EMAIL"));
		compressDataBox.setToolTipText( Messages.getInstance().get("TTP_CHK_COMPRESS_DATA"));
		deleteFromServerBox.setToolTipText( Messages.getInstance().get("TTP_CHK_DELETE_OLD_FILE"));
		versioningBox.setToolTipText( Messages.getInstance().get("TTP_CHK_ENABLE_VERSIONING"));
		twoWaySyncBox.setToolTipText( Messages.getInstance().get("TTP_CHK_TWO_WAY_SYNC"));
		useVssBox.setToolTipText( Messages.getInstance().get("TTP_CHK_USE_VSS"));		
		useVssBox.addActionListener( new ActionListener() {
			public final void actionPerformed( ActionEvent e) { refreshVssState();}
		});
		// The address field is editable only while the send-email box is ticked.
		sendEmailBox.addActionListener( new ActionListener() { public final void actionPerformed( ActionEvent e) { applyButton.setEnabled( true); emailAddressField.setEditable( sendEmailBox.isSelected());} });
		compressDataBox.addActionListener( new ActionListener() { public final void actionPerformed( ActionEvent e) {applyButton.setEnabled( true);}});
		deleteFromServerBox.addActionListener( new ActionListener() { public final void actionPerformed( ActionEvent e) { applyButton.setEnabled( true); } });
		versioningBox.addActionListener( new ActionListener() { public final void actionPerformed( ActionEvent arg0) { applyButton.setEnabled( true);}});
		twoWaySyncBox.addActionListener( new ActionListener() { 
			public final void actionPerformed( ActionEvent arg0) {
				// Turning on two-way sync clears delete-from-server, so the two are never both
				// selected by this handler. Turning two-way off leaves delete as it is.
				if( twoWaySyncBox.isSelected()) {
					deleteFromServerBox.setSelected( false);
				}
				applyButton.setEnabled( true);
			}
		});

		backupDirectionCombo.addActionListener( new ActionListener() { public final void actionPerformed( ActionEvent arg0) {
			// While suppressDirectionEvents is set, programmatic changes to the combo neither
			// refresh the mode labels nor mark the settings dirty. Only user changes enable Apply.
			if( suppressDirectionEvents) return;
			updateModeLabels();
			applyButton.setEnabled( true);
		}});

		// Only typed keys mark the settings dirty; a change that fires no keyTyped, such as a
		// mouse paste, does not enable Apply.
		emailAddressField.addKeyListener( new KeyAdapter() { public final void keyTyped( KeyEvent arg0) { applyButton.setEnabled( true);}});
		
		JPanel directionHolder = new JPanel();
		FlowLayout fl;
		(fl = new FlowLayout()).setAlignment( FlowLayout.LEFT);
		directionHolder.setLayout( fl);
		directionHolder.add( new JLabel( Messages.getInstance().get("LBL_DIRECTION")));
		directionHolder.add( backupDirectionCombo);
		
		JButton moreOptionsButton = new JButton( Messages.getInstance().get("BTN_MORE"));
		setButtonIcon( moreOptionsButton, "images/additionalOptions.gif");
		JPanel lastRow = new JPanel();
		lastRow.setLayout( new BorderLayout());
		// The VSS help link sits on the last grid row, beside the More button, rather than next to
		// the VSS box.
		lastRow.add( lblWhatIsVSS, BorderLayout.WEST);
		lastRow.add( moreOptionsButton, BorderLayout.EAST);
		moreOptionsButton.addActionListener( new ActionListener() { public final void actionPerformed( ActionEvent arg0) { showAdditionalOptionsDialog();}});
		
		advancedTabPanel.add( directionHolder);
		advancedTabPanel.add( lblWhatDirection);
		advancedTabPanel.add( deleteFromServerBox);
		advancedTabPanel.add( new JLabel( "   "));
		advancedTabPanel.add( sendEmailBox);
		
		advancedTabPanel.add( emailAddressField);
		advancedTabPanel.add( compressDataBox);
		advancedTabPanel.add( new JLabel( "   "));
		advancedTabPanel.add( versioningBox);
		advancedTabPanel.add( lblWhatIsVersioning);
		advancedTabPanel.add( useVssBox);
		advancedTabPanel.add( lastRow);
		
		
		// Add encryption fields 
		encPasswordLabel = new JLabel( Messages.getInstance().get("LBL_ENC_PASSWORD") + ":");
		retypePasswordLabel = new JLabel( Messages.getInstance().get("LBL_RETYPE_ENC_PASSWORD") + ":");
		encPasswordField = new JPasswordField();
		confirmPasswordField = new JPasswordField();
		JLabel lblWhatIsThis = new JLabel( "<html><u><b>" + Messages.getInstance().get("LBL_WHAT_IS_THIS") + "</b></u></html>");
		lblWhatIsThis.setCursor( Cursor.getPredefinedCursor( Cursor.HAND_CURSOR));
		lblWhatIsThis.addMouseListener( new MouseAdapter() {
			public final void mouseClicked( MouseEvent arg0) {
				openUrl( AppConfig.getInstance().getHelpUrl() + "SyncrifyEncryption.htm");
			}
		});
		lblWhatIsThis.setForeground( Color.blue);
		lblWhatIsThis.setToolTipText( Messages.getInstance().get("TTP_LBL_CLICK_FOR_MORE_INFO"));
		lblWhatIsThis.setLocation( 180, 10);
		lblWhatIsThis.setSize( 130, 20);
		
		// The password fields start at x=80, which overlaps the 200-wide labels at x=15. The
		// labels draw their text before the field covers the rest.
		encryptCheckBox.setLocation( 10, 10);
		encryptCheckBox.setSize( 170, 20);
		encPasswordLabel.setLocation( 15, 35);
		encPasswordLabel.setSize( 200, 20);
		encPasswordField.setLocation( 80, 35);
		encPasswordField.setSize( 200, 20);
		retypePasswordLabel.setLocation( 15, 60);
		retypePasswordLabel.setSize( 200, 20);
		confirmPasswordField.setLocation( 80, 60);
		confirmPasswordField.setSize( 200, 20);
		
		// The window itself is the key listener for the password field; its
		// keyPressed/keyReleased/keyTyped handle password input.
		encPasswordField.addKeyListener( this);
		encPasswordField.addKeyListener( this);
		
		encPasswordField.setToolTipText( Messages.getInstance().get("TTP_TXT_ENC_PASSWORD"));
		confirmPasswordField.setToolTipText( Messages.getInstance().get("TTP_TXT_RETYPE_ENC_PASSWORD"));
		
		encryptionTabPanel.add( encryptCheckBox);
		encryptionTabPanel.add( encPasswordLabel);
		encryptionTabPanel.add( encPasswordField);
		encryptionTabPanel.add( retypePasswordLabel);
		encryptionTabPanel.add( confirmPasswordField);
		encryptionTabPanel.add( lblWhatIsThis);
		
		// Called with false once every encryption field exists, so the initial enabled state is
		// set without the side effects of a user toggle. The checkbox listener uses true.
		onEncryptionToggled( false);
		
		return tabbedPane;
	} // createTabbedPane - end
}
