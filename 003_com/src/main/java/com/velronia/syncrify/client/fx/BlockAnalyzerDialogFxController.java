/*
 * Runs a block-by-block comparison of a client file against a server file on a background thread
 * and shows the outcome as a text report in a JavaFX dialog. setParams stores the client file and
 * starts a thread that hands this object, as listener, to BackupRunner.uploadDeltaFile. The
 * listener setters and milestoneAchived fill the fields, and getUnMatchingBlockList exposes the
 * list of differing block indices. buildResults turns all of them into the report. Because the
 * callbacks may arrive on the worker thread, text and status changes go through helpers that touch
 * the controls only on the FX application thread. displaySysInfo reuses the same dialog to list
 * the JVM's system properties.
 */
package com.velronia.syncrify.client.fx;

import a.Dialogs;

import com.velronia.commons.exception.VelroniaException;

import com.velronia.syncrify.client.ClientEnvironment;
import com.velronia.syncrify.client.BackupListener;
import com.velronia.syncrify.client.ClientProfile;
import com.velronia.syncrify.client.BackupRunner;
import com.velronia.syncrify.client.BlockDiffListener;
import com.velronia.syncrify.client.Messages;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.stage.Stage;

import app.util.FileUtils2;
import com.velronia.logging.Logger2;

/**
 * One object serves as both the backup listener and the block-diff listener, so a single runner
 * call can feed the status line and the report fields.
 */
public class BlockAnalyzerDialogFxController 
	implements BackupListener, BlockDiffListener, Initializable {
	
	// JavaFX Components
	@FXML private Label lblHeader;
	@FXML private Label lblStatus;
    @FXML private TextArea txtResults;
    @FXML private Button btnClose;
	@FXML private Button btnCopy;
	
	// Other variables
	private List<Integer> unMatchingBlockList = new ArrayList<Integer>(100);
	/**
	 * Stays -1 until setBlockSize is called, and the report prints whatever value is held.
	 */
	private int blockSize = -1;
	private File fileOnClient;
	private long lmdOnClient = 0, lmdOnServer = 0;
	private long sizeOnClient = 0, sizeOnServer = 0;
	private long totalBlocks = 0;
	/**
	 * Stays -1 until setDeltaSize is called.
	 */
	private long deltaSize = -1;
	/**
	 * Set by milestoneAchived and subtracted in buildResults: for example, start 1000, blocks sent
	 * 1400 and matching done 1650 give a server time of 400 ms and a client time of 250 ms.
	 */
	private long timeProcessingStarted, timeServerSentBlocks, timeMatchingFinished;

	/**
	 * Shows a confirmation owned by the dialog's window and returns the boolean from
	 * Dialogs.confirm.
	 */
	public boolean askAQuestion(String question) {
		return Dialogs.confirm(btnClose.getScene().getWindow(), question);
	}

	@Override
	public void backupCompleted(int nDirSynced, long nBytesTransfered, int iInsertSuccess, int iInsertFailed, String sMpath) {
	}

	@FXML
    private void btnCopyClicked(ActionEvent event) {
		// copy only takes the selected text, so the whole report is selected first.
		txtResults.selectAll(); 
		txtResults.copy();
    }
	
	@Override
	public void buildResults() {
		// Builds the report from the stored fields, using CRLF line ends. Matching blocks are
		// total minus non-matching: 120 total with unmatched list [4, 17, 90] gives 117 and 3,
		// followed by "(4, 17, 90)".
		StringBuffer answer = new StringBuffer();
		String NL = "\r\n";
		
		answer.append("          File name: ").append(fileOnClient.getName()).append(NL);
		answer.append("     Size on client: ").append(FileUtils2.formatNumber(sizeOnClient)).append(" bytes. (").append(FileUtils2.formatSize(sizeOnClient)).append(")").append(NL);
		answer.append("     Size on server: ").append(FileUtils2.formatNumber(sizeOnServer)).append(" bytes. (").append(FileUtils2.formatSize(sizeOnServer)).append(")").append(NL);
		answer.append("Processing time SVR: ").append(timeServerSentBlocks - timeProcessingStarted).append(" ms").append(NL);
		answer.append("Processing time CLI: ").append(timeMatchingFinished - timeServerSentBlocks).append(" ms").append(NL);
		answer.append("     Time on client: ").append(FileUtils2.formatDate(lmdOnClient)).append(NL);
		answer.append("     Time on server: ").append(FileUtils2.formatDate(lmdOnServer)).append(NL);
		answer.append("       Total blocks: ").append(totalBlocks).append(NL);
		answer.append("         Block size: ").append(blockSize).append(" bytes").append(NL);
		answer.append("    Matching blocks: ").append(totalBlocks - unMatchingBlockList.size()).append(NL);
		answer.append("Non-matching blocks: ").append(unMatchingBlockList.size()).append(NL);
		answer.append("         Delta size: ").append(FileUtils2.formatNumber(deltaSize)).append(" bytes").append(NL);
		
		// The index list is appended only when at least one block differs, after a blank line,
		// with entries joined by ", ".
		if (unMatchingBlockList.size() > 0) {
			answer.append(NL).append("(");
			for (int i = 0; i < unMatchingBlockList.size(); i++) {
				if (i == 0)
					answer.append(unMatchingBlockList.get(i));
				else
					answer.append(", ").append(unMatchingBlockList.get(i));
			}
			answer.append(")");
		}
		
		// This replaces the "Analyzing" placeholder, and the status line is then overwritten with
		// a single space.
		updateBodyText(answer.toString());
		updateStatusBar(" ");
	}
	
	@Override
	public void decrementThreadCount() {
	}

	@Override
	public void displayError(String sMsg) {
		// Errors replace the whole body text, including any placeholder or report already shown.
		updateBodyText(sMsg);
	}

	@Override
	public void displayInfoMessage(String sMsg) {
		updateBodyText(sMsg);
	}

	@Override
	public void displayStatus(String sMsg) {
		updateStatus(sMsg);
	}

	@Override
	public void fileProcessed(String sFname, int iSuccess, long lDcount) {
	}

	@Override
	public int getPreferredHostIndex() {
		// Always 0, whatever hosts the profile has.
		return 0;
	}

	@Override
	public List<Integer> getUnMatchingBlockList() {
		// Returns the field itself, not a copy, so entries a caller adds show up in buildResults.
		return this.unMatchingBlockList;
	}

	@FXML
    private void handleCloseClicked(ActionEvent event) {
		// The stage is reached through the close button's scene, so the dialog must be showing.
		Stage stage = (Stage) btnClose.getScene().getWindow();
		stage.close();
    }
	
	@Override
	public void incrementThreadCount() {
	}

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		// Labels come from the Messages bundle, and the body shows a wait text until a report or
		// error replaces it.
		btnClose.setText(Messages.getInstance().getString("BTN_CLOSE"));
		btnClose.setGraphic(ImageGallery.createIV("/images/closeWindow.png"));
		
		txtResults.setText("Analyzing. Please wait...");
		lblStatus.setText("");
		// Wrapping keeps a long list of block indices readable.
		txtResults.setWrapText(true);
		btnCopy.setText(Messages.getInstance().getString("BTN_COPY"));
		btnCopy.setGraphic(ImageGallery.createIV("/images/plugin.gif"));
		
	}
	
	@Override
	public boolean isBackupAborted() {
		// Always false, so this listener never signals an abort.
		return false;
	}

	@Override
	public boolean isRestoreAborted() {
		return false;
	}

	@Override
	public void milestoneAchived(int iMilestone) {
		// 0 = processing started, 1 = server sent its blocks, 2 = matching finished
		if (iMilestone == 0) {
			// Each milestone stores the current wall-clock time, and any code other than 0, 1 or 2
			// is ignored.
			timeProcessingStarted = System.currentTimeMillis();
		} else if (iMilestone == 1) {
			timeServerSentBlocks = System.currentTimeMillis();
		} else if (iMilestone == 2) {
			timeMatchingFinished = System.currentTimeMillis();
		}
	}
	
	@Override
	public void restoreCompleted(int iStatus, int iSuccess, long totBytes, File logFile) {
	}

	/**
	 * This method instantiates the block analyzer, passes it the input parameters and
	 * runs it.
	 * 
	 * @param fileOnClient File on the client that needs to be compared
	 * @param profile Profile to be used when connecting to the server
	 * @param serverPath Fully qualified file name of a file on the server to be compared with
	 */
	protected void runBlockDiffInAnotherThread(File fileOnClient, File topLevelFolder, ClientProfile profile, String serverPath) {
		// This runs on the thread started by setParams, so the FX thread is not held while the
		// comparison works.
		BackupRunner task = new BackupRunner(this);
		try {
			// If this throws VelroniaException, the message is logged and shown in place of the report.
			// The file is compared encrypted with the profile's key, as it is stored on the server.
			task.uploadDeltaFile(profile, fileOnClient, topLevelFolder, serverPath, this, profile.getEncryptionKey());
		} catch (VelroniaException e) {
			// The message is logged and then shown in the body, in place of the report.
			Logger2.log(Logger2.ERROR, this, e.getMessage());
			displayError(e.getMessage());
		}
	}

	@Override
	public void setBlockSize(int blockSizeInBytes) {
		this.blockSize = blockSizeInBytes;
	}

	@Override
	public void setDeltaSize(long deltaSize) {
		this.deltaSize = deltaSize;
	}

	@Override
	public void setLMDOnClient(long l) {
		this.lmdOnClient = l;
	}

	@Override
	public void setLMDOnServer(long l) {
		this.lmdOnServer = l;
	}

	@Override
	public void setLogFile(File logFile) {
	}

	/**
	 * Writes to txtResults directly rather than through updateBodyText, so it must be called on
	 * the FX application thread.
	 */
	public void displaySysInfo() {
		lblHeader.setText(Messages.getInstance().getString("MENU_SYS_INFO"));
		Properties prop = System.getProperties();
		// Keys come in the Properties table's own order, not sorted.
		Enumeration keys = prop.keys();
		String oneKey;
		StringBuffer buffer = new StringBuffer();
		
		// The JVM path line comes first, followed by one "key: value" line per system property.
		buffer.append("JVM Path: ").append(ClientEnvironment.getInstance().getJvmPath(null)).append(FileUtils2.NEW_LINE);
		while (keys.hasMoreElements()) {
			oneKey = keys.nextElement().toString();
			String value = prop.getProperty(oneKey);
			buffer.append(oneKey).append(": ").append(value).append(FileUtils2.NEW_LINE);
		}
		
		txtResults.setText(buffer.toString());
	}
	
	/**
	 * fileOnClient is stored before the thread starts because buildResults reads its name. The new
	 * thread keeps the caller, usually the FX thread, free.
	 */
	public void setParams(final File fileOnClient, final File topLevelFolder, final ClientProfile profile, final String serverPath) {
		lblHeader.setText("Block Analyzer");
		this.fileOnClient = fileOnClient;
		Runnable task = new Runnable() {
			@Override
			public void run() {
				runBlockDiffInAnotherThread(fileOnClient, topLevelFolder, profile, serverPath);
			}
		};
		(new Thread(task)).start();     
	}
	
	@Override
	public void setSizeOnClient(long l) {
		this.sizeOnClient = l;
	}

	@Override
	public void setSizeOnServer(long l) {
		this.sizeOnServer = l;
	}

	@Override
	public void setTotalBlocks(int iTbl) {
		// The int count is widened to long for the subtraction in buildResults.
		this.totalBlocks = iTbl;
	}
	
	/**
	 * Can be called from any thread: the update runs at once on the FX application thread, and is
	 * otherwise queued with Platform.runLater, since JavaFX controls may only be changed on that
	 * thread.
	 */
	private void updateBodyText(final String data) {
		Runnable task = new Runnable() {
			@Override
			public void run() {
				txtResults.setText(data);
			}
		};
		if(Platform.isFxApplicationThread()){
            task.run();
        }else{
            Platform.runLater(task);
        }
	}
	
	@Override
	public void updateCurrentlyRunningBackupIndex(int iIndex) {
	}

	@Override
	public void updatePercentComplete(int iPercent) {
	}

	@Override
	public void updateStatus(String sStatus) {
		updateStatusBar(sStatus);
	}

	/**
	 * Uses the same thread handling as updateBodyText, but for the status label.
	 */
	private void updateStatusBar(final String statusValue) {
		Runnable task = new Runnable() {
			@Override
			public void run() {
				lblStatus.setText(statusValue);
			}
		};
		if(Platform.isFxApplicationThread()){
            task.run();
        }else{
            Platform.runLater(task);
        }
	}

	
}
