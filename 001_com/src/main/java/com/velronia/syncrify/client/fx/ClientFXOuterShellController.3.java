package com.velronia.syncrify.client.fx;

import app.build.AppConfig;
import com.velronia.syncrify.client.BackupFolder;
import com.velronia.syncrify.client.BackupListener;
import com.velronia.syncrify.client.BackupProfile;
import com.velronia.syncrify.client.HttpPoster;
import com.velronia.syncrify.client.Messages;
import com.velronia.syncrify.client.TimeOptions;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.paint.Color;
import logging.Logger;
import net.AddressUtils;
import org.controlsfx.control.ToggleSwitch;
import org.controlsfx.glyphfont.FontAwesome;
import org.controlsfx.glyphfont.Glyph;
import app.sysutil.FileNameFilter;
import sysutil.FileNameFilterFactory;
import app.sysutil.PlatformUtils;

public class ClientFXOuterShellController implements BackupListener, ClientFxOperations {

	// Graphical Elements
	@FXML private Label lblServer;
	@FXML private Label lblPassword;
	@FXML private Label lblFiles;
	@FXML private Label lblConnection;
	@FXML private Button btnTest;
	@FXML private ImageView imgLogin;
	@FXML private MenuItem mnuClose;
	@FXML private TextField txtEmailRecipient;
	@FXML private Label lblSettingsHeader;
	@FXML private Tab tabSettings;
	@FXML private Tab tabFiles;
	@FXML private Tab tabConnection;
	@FXML private ComboBox<String> cmbProfiles;
	@FXML private ComboBox<String> cmbSchedOptions;
	@FXML private Label lblSchedOptions;
	@FXML private TabPane tbScheduling;
	@FXML private Tab tbScheduler;
	@FXML private Tab tbAdvanced;
	@FXML private Label lblTimeOfDay;
	@FXML private ComboBox<String> cmbHour;
	@FXML private ComboBox<String> cmbMinutes;
	@FXML private Label lblChooseTime;
	@FXML private Label lblSpecifyInterval;
	@FXML private Label lblRunEvery;
	@FXML private Label lblIntervalMinutes;
	@FXML private Label lblSchedDisabled;
	@FXML private Label lblSchedulingInterval;
	@FXML private ComboBox<String> cmbDirection;
	@FXML private ComboBox<String> cmbBackupType;
	@FXML private Label lblDirection;
	@FXML private Label lblBackupType;
	@FXML private Label lblExcludedFiles;
	@FXML private Label lblEncPass;
	@FXML private Label lblEncPass2;
	@FXML private Tab tbEncryption;
	@FXML private Label lblLastRanCt;
	@FXML private Label lblNextRunCt;
	@FXML private Menu mnuFile;
	@FXML private Menu mnuTools;
	@FXML private MenuItem mnuAddProfile;
	@FXML private MenuItem mnuEncDecrypt;
	@FXML private MenuItem mnuIniSeeding;
	@FXML private MenuItem mnuOptions;
	@FXML private MenuItem mnuOpenBrowser;
	@FXML private MenuItem mnuOpenDataFolder;
	@FXML private MenuItem mnuHelp;
	@FXML private MenuItem mnuAbout;
	@FXML private MenuItem mnuSysInfo;
	@FXML private MenuItem mnuRegisterOnMac;
	@FXML private Label lblUserId;
	@FXML private Label lblProfileName;
	@FXML private Label lblProfile;
	@FXML private MenuItem mnuResetRWP;
	@FXML private TabPane tbMain;
	@FXML private ImageView imgWiBackupType;
	@FXML private ImageView imgWiDirection;
	@FXML private ImageView imgWiDeleteAfterBackup;
	@FXML private ImageView imgWiSendEmailOnError;
	@FXML private ImageView imgWiUserCache;
	@FXML private ImageView imgWiVersioning;
	@FXML private ImageView imgWiVss;
	@FXML private ImageView imgWiEncryption;
	@FXML private ToggleSwitch chkMonday;
	@FXML private ToggleSwitch chkTuesday;
	@FXML private ToggleSwitch chkSendEmail;
	@FXML private ToggleSwitch chkFriday;
	@FXML private ToggleSwitch chkSaturday;
	@FXML private ToggleSwitch chkUserCache;
	@FXML private ToggleSwitch chkThursday;
	@FXML private ToggleSwitch chkSendEmailOnError;
	@FXML private ToggleSwitch chkVss;
	@FXML private ToggleSwitch chkEnableEnc;
	@FXML private ToggleSwitch chkVersioning;
	@FXML private ToggleSwitch chkDeleteAfterBackup;
	@FXML private ToggleSwitch chkSunday;
	@FXML private ToggleSwitch chkDeleteFiles;
	@FXML private ToggleSwitch chkCompressData;
	@FXML private ToggleSwitch chkWednesday;

	// non-graphical elements
	BackupProfile currentProfile;
	
	private String selFilterFromServer;

	static final class IgnoranceState {
		public static final int FILE = 1;
		public static final int FOLDER = 2;
		public static final int EXCLUDED = 3;
		public static final int EXCLUDED_BY_ANCESTOR = 4;
		public static final int NONE = 5;
	}

	/**
	 * Creates, saves and loads a default profile named after the host, and marks it as the
	 * default. It assumes the profile list is empty, because it selects index 0.
	 */
	protected void createDefaultProfileBasedOnMachineName() {
		String profileName = AddressUtils.getHostName(false);
		this.cmbProfiles.getItems().add(profileName);
		this.cmbProfiles.getSelectionModel().select(0);
		this.currentProfile = new BackupProfile(profileName);
		this.currentProfile.setDefault(true);
		this.currentProfile.save();
		this.loadCurrentProfile(this.currentProfile);
	}

	private FileNameFilter createFileNameFilter(BackupFolder backupFolder) {
		try {
			String selFilter = backupFolder.getFilter();
			String exclFilter = null;
			// Only filter mode 1 adds the profile exclusion pattern; it is anchored with a leading
			// "^" so it matches from the start of a name.
			if (this.currentProfile.getFilterMode() == 1 && this.currentProfile.getExclusion().getPattern() != null && this.currentProfile.getExclusion().getPattern().length() > 0) {
				exclFilter = new StringBuilder("^").append(this.currentProfile.getExclusion().getPattern()).toString();
			}
			// Precedence of the merge: exclusion first, then the folder filter, then the server
			// filter, joined with "|". For exclusion "tmp", folder filter ".*\.log" and server
			// filter "cache" the result is "^tmp|.*\.log|cache".
			if (selFilter != null && selFilter.trim().length() != 0) {
				if (exclFilter != null) {
					selFilter = new StringBuilder(exclFilter).append("|").append(selFilter).toString();
				}
			} else {
				selFilter = exclFilter;
			}
			// A blank combined filter falls back to the server filter alone instead of producing a
			// leading "|".
			if (selFilter != null && selFilter.trim().length() != 0) {
				selFilter = new StringBuilder(selFilter).append("|").append(this.selFilterFromServer).toString();
			} else {
				selFilter = this.selFilterFromServer;
			}
			// If no profile pattern, folder filter or server filter is set, selFilter arrives here
			// as selFilterFromServer alone, so that field must be non-null or trim() throws and
			// the catch below turns it into a null filter.
			if (selFilter.trim().length() == 0) {
				return null;
			}
			// Any failure while building the filter, including a bad pattern, is logged and yields
			// null, so callers must treat null as "no filter".
			return new FileNameFilterFactory().create(selFilter, 3);
		} catch (Throwable e) {
			Logger.log(40000, this, e.getMessage(), e);
		}

		return null;
	}

	// use font awesome for glyphs
	private Glyph createGlyph(FontAwesome.Glyph icon) {
		// state counts the steps that completed, so the log line shows where loading failed: 0
		// means the font stream, 1 the FontAwesome constructor, 2 the glyph creation.
		int state = 0;
		try {
			// The stream may be null if the font resource is missing; that failure is caught and
			// logged and the method returns null.
			InputStream is = getClass().getResourceAsStream("/resources/fontawesome-webfont.ttf");
			state++;
			FontAwesome fontawesome = new FontAwesome(is);
			state++;
			Glyph glyph = fontawesome.create(icon).size(16).color(Color.GREY);
			state++;
			return glyph;
		} catch (Throwable t) {
			Logger.log(40000, this, new StringBuilder("Unable to load Glyph from FA. ").append(t.getMessage()).append(", state: ").append(state).toString());
		}
		return null;
	}

	private void createLabels() {
		try {

			// Only the controls up to imgLogin are null-checked; the ones set after it are used
			// directly, so a null there throws, is caught by the outer handler and skips every
			// remaining label.
			if(this.lblServer != null) {
				this.lblServer.setText(new StringBuilder().append(Messages.getInstance().getMessage("LBL_REMOTE_URL")).append(":").toString());
			} else {
				Logger.log(40000, this, "lblServer is null");
			}

			if(this.lblUserId != null) {
				this.lblUserId.setText(new StringBuilder().append(Messages.getInstance().getMessage("LBL_LOGIN_EMAIL")).append(":").toString());
			} else {
				Logger.log(0x9c40, this, "lblUserId is null");
			}

			if(this.lblPassword != null) {
				this.lblPassword.setText(new StringBuilder().append(Messages.getInstance().getMessage("LBL_LOGIN_PWD")).append(":").toString());
			} else {
				Logger.log(0x9c40, this, "lblPassword is null");
			}
			
			if(this.lblFiles != null) {
				this.lblFiles.setText(Messages.getInstance().getMessage("LBL_FILE_TREE_HEADER"));
			} else {
				Logger.log(0x9c40, this, "lblFiles is null");
			}
			
			
			if(this.lblConnection != null) {
				this.lblConnection.setText(Messages.getInstance().getMessage("LBL_CONNECTION_PARAMS"));
			} else {
				Logger.log(0x9c40, this, "lblConnection is null");
			}
			
			if(this.lblSettingsHeader != null) {
				this.lblSettingsHeader.setText(Messages.getInstance().getMessage("TTL_ADDITIONAL_OPTIONS"));
			} else {
				Logger.log(0x9c40, this, "lblSettingsHeader is null");
			}
			
			if(this.btnTest!= null) {
				this.btnTest.setText("");
			} else {
				Logger.log(0x9c40, this, "btnTest is null");
			}

			if(this.imgLogin != null) {
				this.imgLogin.setImage(new Image("/images/login.png"));
			} else {
				Logger.log(0x9c40, this, "imgLogin is null");
			}

			this.imgWiBackupType.setImage(new Image("/images/help.gif"));
			this.imgWiDirection.setImage(new Image("/images/help.gif"));
			this.imgWiDeleteAfterBackup.setImage(new Image("/images/help.gif"));
			this.imgWiSendEmailOnError.setImage(new Image("/images/help.gif"));
			this.imgWiUserCache.setImage(new Image("/images/help.gif"));
			this.imgWiVersioning.setImage(new Image("/images/help.gif"));
			this.imgWiVss.setImage(new Image("/images/help.gif"));
			this.imgWiEncryption.setImage(new Image("/images/help.gif"));

			lblSchedOptions.setText(new StringBuilder().append(Messages.getInstance().getMessage("MENU_OPTIONS")).append(":").toString());
			lblTimeOfDay.setText(Messages.getInstance().getMessage("LBL_TIME_OF_DAY"));
			lblChooseTime.setText(Messages.getInstance().getMessage("LBL_CHOOSE_WEEKDAY"));
			chkDeleteFiles.setText(new StringBuilder().append(Messages.getInstance().getMessage("CHK_DELETE_FILES")).append(":").toString());
			chkSendEmail.setText(new StringBuilder().append(Messages.getInstance().getMessage("CHK_SEND_EMAIL")).append(":").toString());
			chkCompressData.setText(new StringBuilder().append(Messages.getInstance().getMessage("CHK_COMPRESS_DATA")).append(":").toString());
			chkVersioning.setText(new StringBuilder().append(Messages.getInstance().getMessage("CHK_VERSIONING")).append(":").toString());
			chkVss.setText(new StringBuilder().append(Messages.getInstance().getMessage("CHK_USE_VSS")).append(":").toString());
			chkSendEmailOnError.setText(new StringBuilder().append(Messages.getInstance().getMessage("LBL_SEND_EMAIL_UPON_ERROR")).append(":").toString());
			chkUserCache.setText(new StringBuilder().append(Messages.getInstance().getMessage("LBL_USE_LOCAL_CACHE")).append(":").toString());
			chkDeleteAfterBackup.setText(new StringBuilder().append(Messages.getInstance().getMessage("LBL_DELETE_AFTER_BACKUP")).append(":").toString());
			chkVersioning.setTooltip(new Tooltip(Messages.getInstance().getMessage("TTP_CHK_ENABLE_VERSIONING")));
			txtEmailRecipient.setTooltip(new Tooltip(Messages.getInstance().getMessage("TTP_EMAIL_RECIPIENTS")));
			chkSendEmail.setTooltip(new Tooltip(Messages.getInstance().getMessage("TTP_CHK_SEND_EMAIL")));

			chkCompressData.setTooltip(new Tooltip(Messages.getInstance().getMessage("TTP_CHK_COMPRESS_DATA")));
			chkDeleteFiles.setTooltip(new Tooltip(Messages.getInstance().getMessage("TTP_CHK_DELETE_OLD_FILE")));
			chkVss.setTooltip(new Tooltip(Messages.getInstance().getMessage("TTP_CHK_USE_VSS")));

			// Items are added in a fixed order; code that maps the selected index to a schedule
			// type depends on this daily, interval, disabled order.
			this.cmbSchedOptions.getItems().add(Messages.getInstance().getMessage("LBL_SCHED_TYPE_DAILY"));
			this.cmbSchedOptions.getItems().add(Messages.getInstance().getMessage("LBL_SCHED_TYPE_INTERVAL"));
			this.cmbSchedOptions.getItems().add(Messages.getInstance().getMessage("LBL_SCHED_TYPE_DISABLED"));

			this.chkSunday.setText(Messages.getInstance().getMessage("LBL_WEEKDAY_SUNDAY"));
			this.chkMonday.setText(Messages.getInstance().getMessage("LBL_WEEKDAY_MONDAY"));
			this.chkTuesday.setText(Messages.getInstance().getMessage("LBL_WEEKDAY_TUESDAY"));
			this.chkWednesday.setText(Messages.getInstance().getMessage("LBL_WEEKDAY_WEDNESDAY"));
			this.chkThursday.setText(Messages.getInstance().getMessage("LBL_WEEKDAY_THURSDAY"));
			this.chkFriday.setText(Messages.getInstance().getMessage("LBL_WEEKDAY_FRIDAY"));
			this.chkSaturday.setText(Messages.getInstance().getMessage("LBL_WEEKDAY_SATURDAY"));

			// Each call appends, so calling createLabels twice would duplicate every combo box
			// item.
			this.cmbHour.getItems().addAll(Arrays.asList(TimeOptions.getHours()));
			this.cmbMinutes.getItems().addAll(Arrays.asList(TimeOptions.getMinutes()));

			// Index 0 is selected so the time pickers never start empty; this needs TimeOptions to
			// return at least one entry.
			this.cmbHour.getSelectionModel().select(0);
			this.cmbMinutes.getSelectionModel().select(0);

			this.lblSchedulingInterval.setText(Messages.getInstance().getMessage("TTL_SCHEDULING_INTERVAL"));
			this.lblSpecifyInterval.setText(Messages.getInstance().getMessage("LBL_SPECIFY_INTERVAL"));
			this.lblRunEvery.setText(Messages.getInstance().getMessage("LBL_RUNS_EVERY"));
			this.lblIntervalMinutes.setText("minutes");
			this.lblSchedDisabled.setText(Messages.getInstance().getMessage("TTL_SCHEDULING_DISABLED"));

			this.lblDirection.setText(new StringBuilder().append(Messages.getInstance().getMessage("LBL_DIRECTION")).append(":").toString());
			this.lblBackupType.setText(new StringBuilder().append(Messages.getInstance().getMessage("LBL_BACKUP_TYPE")).append(":").toString());
			this.lblExcludedFiles.setText(Messages.getInstance().getMessage("LBL_EXCLUDED_FILES_FOLDERS"));
			this.lblEncPass.setText(new StringBuilder().append(Messages.getInstance().getMessage("LBL_ENC_PASSWORD")).append(":").toString());
			this.lblEncPass2.setText(new StringBuilder().append(Messages.getInstance().getMessage("LBL_RETYPE_ENC_PASSWORD")).append(":").toString());
			this.lblLastRanCt.setText(new StringBuilder().append(Messages.getInstance().getMessage("LBL_LAST_RAN")).append(":").toString());
			this.lblNextRunCt.setText(new StringBuilder().append(Messages.getInstance().getMessage("LBL_NEXT_RUN")).append(":").toString());
			this.chkEnableEnc.setText(Messages.getInstance().getMessage("CHK_ENCRYPTION"));

			// The backup type and direction combos are index based as well; keep this order in
			// line with any code that reads the selected index.
			this.cmbBackupType.getItems().add(Messages.getInstance().getMessage("LBL_BT_USE_RSYNC"));
			this.cmbBackupType.getItems().add(Messages.getInstance().getMessage("LBL_BT_NO_RSYNC"));
			this.cmbBackupType.getItems().add(Messages.getInstance().getMessage("LBL_BT_SMART_BACKUP"));

			this.cmbDirection.getItems().add(Messages.getInstance().getMessage("LBL_DIRECTION_C2S"));
			this.cmbDirection.getItems().add(Messages.getInstance().getMessage("CHK_TWO_WAY_SYNC"));
			this.cmbDirection.getItems().add(Messages.getInstance().getMessage("LBL_DIRECTION_S2C"));


			this.lblProfile.setText(new StringBuilder().append(Messages.getInstance().getMessage("LBL_PROFILE_NAME")).append(":").toString());
			this.lblProfileName.setText("");

			try {
				if(this.btnTest!= null) {
					this.btnTest.setGraphic(ImageGallery.createIV("/images/test.gif"));
				}
			} catch (Throwable t) {
				Logger.log(40000, this, new StringBuilder().append("Error calling createGlyph. ").append(t.toString()).toString());
			}
			Logger.log(0x2710, this, "FA done");
		} catch (Throwable t) {
			Logger.log(40000, this, new StringBuilder().append("Unable to load FontAwesome. ").append(t.getMessage()).toString());
			
		}

	}

	private void createMenu() {
		this.mnuFile.setText(Messages.getInstance().getMessage("MENU_FILE"));
		this.mnuAddProfile.setText(Messages.getInstance().getMessage("MENU_ADD_PROFILE"));
		this.mnuOpenBrowser.setText(Messages.getInstance().getMessage("MENU_OPEN_BROWSER"));
		this.mnuOpenDataFolder.setText(Messages.getInstance().getMessage("MENU_OPEN_DATA_FOLDER"));
		this.mnuClose.setText(Messages.getInstance().getMessage("MENU_EXIT"));
		this.mnuTools.setText(Messages.getInstance().getMessage("MENU_TOOLS"));
		this.mnuEncDecrypt.setText(Messages.getInstance().getMessage("TTL_ENCRYPT_DECRYPT"));
		this.mnuIniSeeding.setText(Messages.getInstance().getMessage("MENU_INITIALIZE_SEEDING"));
		this.mnuOptions.setText(Messages.getInstance().getMessage("MENU_OPTIONS"));
		this.mnuResetRWP.setText(Messages.getInstance().getMessage("MENU_RESET_RWP"));

		this.mnuAddProfile.setGraphic(ImageGallery.createIV("/images/new16.gif"));
		this.mnuOpenBrowser.setGraphic(ImageGallery.createIV("/images/browse.gif"));
		this.mnuOpenDataFolder.setGraphic(ImageGallery.createIV("/images/folder_closed_16.gif"));
		this.mnuClose.setGraphic(ImageGallery.createIV("/images/exit16.gif"));
		this.mnuEncDecrypt.setGraphic(ImageGallery.createIV("/images/lock.gif"));
		this.mnuIniSeeding.setGraphic(ImageGallery.createIV("/images/seeding.gif"));
		this.mnuOptions.setGraphic(ImageGallery.createIV("/images/httpProxy.gif"));
		this.mnuResetRWP.setGraphic(ImageGallery.createIV("/images/reset.gif"));

		// The register menu is shown only on macOS, but its text is set on every platform.
		this.mnuRegisterOnMac.setVisible(PlatformUtils.isMac());
		assignTextToRegMenuForMac();

		// Closing from the menu goes through terminateSyncrifyClient rather than only closing the
		// window.
		this.mnuClose.setOnAction(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent arg0) {
				terminateSyncrifyClient();
			}
		});

		this.mnuHelp.setText(Messages.getInstance().getMessage("MENU_USING_SYNCRIFY", AppConfig.getInstance().getProperty("Syncrify Client")));
		this.mnuAbout.setText(Messages.getInstance().getMessage("MENU_ABOUT_SYNCRIFY", AppConfig.getInstance().getProperty("Syncrify Client")));

		this.mnuHelp.setGraphic(ImageGallery.createIV("/images/help.gif"));
		this.mnuAbout.setGraphic(ImageGallery.createIV("/images/logo16.png"));

		this.mnuSysInfo.setText(Messages.getInstance().getMessage("MENU_SYS_INFO"));
		this.mnuSysInfo.setGraphic(ImageGallery.createIV("/images/sysinfo.png"));

	}

	private void createTabs() {
		// Min and max heights are both 60, which fixes the main tab height so the image graphics
		// fit.
		this.tbMain.setTabMinWidth(100);
		this.tbMain.setTabMinHeight(60);
		this.tbMain.setTabMaxHeight(60);
		// main tabs show an image and a tooltip instead of text
		this.tabConnection.setText(" ");
		this.tabConnection.setGraphic(ImageGallery.createIV("/images/connParams.png"));
		this.tabConnection.setTooltip(new Tooltip(Messages.getInstance().getMessage("LBL_CONNECTION_PARAMS")));

		this.tabFiles.setText(" ");
		this.tabFiles.setGraphic(ImageGallery.createIV("/images/selectFiles.png"));
		this.tabFiles.setTooltip(new Tooltip(Messages.getInstance().getMessage("LBL_FILE_TREE_HEADER")));

		this.tabSettings.setText(" ");
		this.tabSettings.setGraphic(ImageGallery.createIV("/images/settings.png"));
		this.tabSettings.setTooltip(new Tooltip(Messages.getInstance().getMessage("TTL_ADDITIONAL_OPTIONS")));

		this.tbScheduler.setText(Messages.getInstance().getMessage("TAB_SCHEDULER"));
		this.tbAdvanced.setText(Messages.getInstance().getMessage("TAB_ADVANCED"));
		this.tbEncryption.setText(Messages.getInstance().getMessage("TAB_ENCRYPTION"));

		this.tbScheduler.setGraphic(ImageGallery.createIV("/images/scheduler.gif"));
		this.tbAdvanced.setGraphic(ImageGallery.createIV("/images/advanced.gif"));
		this.tbEncryption.setGraphic(ImageGallery.createIV("/images/lock.gif"));

		// A max height of 0 hides the header row of the inner scheduling tab pane, so its tabs are
		// switched from code rather than by the user.
		this.tbScheduling.setTabMaxHeight(0);

	}

	@Override
	public void decrementThreadCount() {
	}

	
	
	/**
	 * Deleting does nothing without a current profile or one that has not been saved yet.
	 */
	protected void deleteProfile() {
		if(this.currentProfile == null) {
			return;
		}
		if(this.currentProfile.exists() == false) {
			return;
		}
		boolean res = askAQuestion(Messages.getInstance().getMessage("PROMPT_DELETE_PROFILE", this.currentProfile.getProfileName()));
		if(res == false) {
			return;
		}

		// The status is shown on the calling thread before the request starts, since the server
		// call runs on a worker thread.
		displayStatus(Messages.getInstance().getMessage("STS_DELETE_PROF_REQ_SENT"));
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				// The request counts as successful unless the reply starts with "ERROR" or an
				// IOException occurs; a null reply is also treated as success.
				boolean success = true;
				try {
					Map<String, String> paramMap = new HashMap<String, String>();
					paramMap.put("operation", "delProfile");
					paramMap.put("uid", currentProfile.getUserId());
					paramMap.put("pwd", currentProfile.getPassword());
					paramMap.put("pn", currentProfile.getProfileName());

					String output = null;
					HttpPoster poster = new HttpPoster();
					// The server URL is built from getServerUrl(-1) with "/app" appended, and the
					// credentials and profile name are sent as post parameters.
					String url = currentProfile.getServerUrl(-1);
					String serverUrl = new StringBuilder().append(url).append("/app").toString();
					output = poster.post(serverUrl, paramMap);
					if(output != null && output.startsWith("ERROR")) {
						success = false;
					}
				} catch (IOException e) {
					success = false;
					Logger.log(40000, this, new StringBuilder().append("Error occurred while sending a request to the server to delete profile. ").append(e.getMessage()).toString());
				}

				// takeActionAfterDeletingProfile runs on the worker thread, not the JavaFX thread,
				// so any UI work it does must be handed back to the UI thread.
				takeActionAfterDeletingProfile(success);

			}
		};
		// A plain non-daemon thread is used, so a pending delete request can keep the process
		// alive until it finishes.
		Thread t = new Thread(runnable);
		t.start();

	}

}
