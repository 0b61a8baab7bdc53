package app.dr;

import java.io.File;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import app.config.AppConfig;
import app.config.StaticConfig;

import config.ReplicationState;

import app.util.DateFormatter;
import util.DialogUtils;
import app.util.Registry;

import com.velronia.logging.Logger2;

import events.EventListener;

import com.velronia.a.error.ConfigException;

/**
 * Listens for AppConfig events and copies AppConfig.xml to the DR slave servers. 
 *
 */
final public class DrJobs implements EventListener {

	private long lastBackupTime;
	
	private static DrJobs instance = null;
	
	public static DrJobs getInstance() {
		if ( instance == null) {
			instance = new DrJobs();
		}
		return instance;
	}
	
	private DrJobs() {
		super();
		
		new Hashtable<>();
		new Hashtable<>();

		new Registry<>(); 		
		
		lastBackupTime = 0;
		
	}
	
	/**
	 * Runs at most once an hour, and only on a DR primary server.
	 * Resets the DR type to normal when the replication state is below 2.
	 * @return true if the DR type was reset, or false otherwise
	 */
	private boolean runDrBackup() {
		String				sDate;
		Date 				date;
		long				timeoutDuration;
		int					currentState;
		
		//Don't run backup if we are not DR primary yet
		if ( getDrType() != 2) {
			return false;
		}
		
		// One hour between runs
		timeoutDuration = 3600000L;
		
		// Wait at least this long
		if ( lastBackupTime + timeoutDuration > System.currentTimeMillis() ) {
			return false;
		}
		
		// The time is recorded before the outcome is known, so a failed save still waits an hour
		// before retrying.
		lastBackupTime = System.currentTimeMillis();
		
		ReplicationState state = new ReplicationState();
		currentState = state.getState();
		sDate = AppConfig.getInstance().getString(DialogUtils.resolveKey("mr"));
		// At state 2 or more, a non-empty date still in the future ends the check early.
		if ( currentState >= 2) {
			date = new DateFormatter().parse(sDate);
			if (date.equals(DateFormatter.getEmptyDate()) == false && date.after(new Date()) == true ) {
				return false;
			}
		}
		
		// The state is read a second time here, so the value can differ from currentState.
		if ( state.getState() < 2 ) {
			try {
				AppConfig.getInstance().setString("drType", "0");
				AppConfig.getInstance().save();
				return true;
			} catch (ConfigException e) {
				return false;
			}
		}
			
		return false;
	}

	
	/**
	 * Receives events and, on a config change from AppConfig, copies
	 * AppConfig.xml to every slave server
	 */
	@Override
	public final void onEvent(int eventType, Object source) {
		List<String> slaves;
		File from;
		
		// Only event type 2 from the AppConfig singleton triggers this; everything else is
		// ignored.
		if ( eventType == 2 && source == AppConfig.getInstance()) {
			// May reset the DR type
			runDrBackup();
			
			// Don't continue unless we are a DR primary server
			if ( getDrType() != 2) {
				Logger2.log(10000, "DRJobs", "DR backup aborted. This machine is not a DR primary server.");
				return;
			}

			// AppConfig.xml
			slaves = DialogUtils.parseList(AppConfig.getInstance().getString("slaveServers"));
			if ( slaves != null) {
				// Each slave gets its own DrRunner and is copied in turn; option 4 marks the
				// AppConfig.xml transfer.
				for ( int i=0; i<slaves.size();i++) {
					from = new File(StaticConfig.getInstance().getConfigPath(), "AppConfig.xml");
					new DrRunner(AppConfig.getInstance().getInt("maxDRThreads", 5)).copyFile(from, slaves.get(i), 4);
				}
			}
			
		}		
	}
	
	public static int getDrType() {
		return AppConfig.getInstance().getInt("drType", 0);
	}
	
	public static File getPatchesDir() {
		return new File("patchesDR");
	}
	
}
