package com.velronia.syncrify.client.fx;

import app.build.AppConfig;
import app.error.RecordParseException;
import app.error.ScheduleException;
import app.log.AppLog;

import com.velronia.syncrify.client.ArtifactFetcher;
import com.velronia.syncrify.client.BackupFolder;
import com.velronia.syncrify.client.BackupListener;
import com.velronia.syncrify.client.BackupProfile;
import com.velronia.syncrify.client.ExcludedFile;
import com.velronia.syncrify.client.QuotaInfo;
import com.velronia.syncrify.client.RemoteFileInfo;
import com.velronia.syncrify.client.ServerClient;
import com.velronia.syncrify.client.fx.FileTreeNodeFx.FileState;
import com.velronia.syncrify.client.fx.FileTreeNodeFx.ObjType;
import com.velronia.syncrify.client.fx.FileTreeNodeFx.TvNodeType;
import com.velronia.syncrify.client.plugin.RestorePlugin;
import java.io.File;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import org.controlsfx.control.ToggleSwitch;

import app.net.AddressUtils;
import app.sysutil.FileNameFilter;
import com.velronia.crypto.FileUtils;

import static com.velronia.syncrify.client.fx.FileTreeNodeFx.FileState.FS_NOT_ON_SERVER;
import static com.velronia.syncrify.client.fx.FileTreeNodeFx.FileState.FS_NO_CHANGE;
import static com.velronia.syncrify.client.fx.FileTreeNodeFx.ObjType.OT_FILE;
import static com.velronia.syncrify.client.fx.FileTreeNodeFx.ObjType.OT_FOLDER;
import static com.velronia.syncrify.client.fx.FileTreeNodeFx.TvNodeType.NT_GARBAGE_NODE;
import static com.velronia.syncrify.client.fx.FileTreeNodeFx.TvNodeType.NT_LEAF;

public class ClientFXOuterShellController implements BackupListener, ClientFxOperations {
	@FXML
	private ComboBox<String> cmbHour, cmbMinutes, cmbProfiles, cmbSchedOptions;
	@FXML
	private ToggleSwitch  chkSunday,
					chkMonday,
					chkTuesday,
					chkWednesday,
					chkThursday,
					chkFriday,
					chkSaturday;
	@FXML
	private TextField txtIntervalMinutes;
	@FXML
	private TreeView<FileTreeNodeFx> trvFiles;
	@FXML
	private ListView<ExcludedFile> lstExcludedFiles;

	BackupProfile currentProfile;

	private TreeItem<FileTreeNodeFx> rootNode;

	private ChangeListener<Boolean> treeChangeListener;	

	private String selFilterFromServer;


	private FolderCountHolder fetchFileFolderStatusFromServer(TreeItem<FileTreeNodeFx> parent,  List<FileTreeNodeFx> newlyAddedNodes) {
		if ( currentProfile == null || currentProfile.isConfigured() == false)
			return null;
		if ( currentProfile.getMode(false) != BackupProfile.Mode.ON_SERVER) {
			AppLog.log(10000, "ClientFxController", "Skipping file fetch from server. Profile does not exist on the remote machine.");
			// A profile not on the server only gets a local file count, flagged as skipped; null
			// is returned if the folder cannot be listed.
			FolderCountHolder temp = getFileFoldersForLocalPath(parent);
			if ( temp != null)
				temp.skipped = true;
			return temp;
		}
		
		
		File folderToBackup = parent.getValue().getTheFile();
		boolean isPlugin = parent.getValue().getoType() == ObjType.OT_PLUGIN;
		TreeItem<FileTreeNodeFx> topLevelNode = getTreeItemForTopLevelNode(parent);

		// Here we cannot get information for a plugin as there is no local folder
		if ( isPlugin)
			return null;
		
		String relativePath = BackupProfile.toServerRelativePath(currentProfile.getIncludedFolders(), topLevelNode.getValue().getTopLevelObject().getLocalPath(), parent.getValue().getTheFile());
		
		AppLog.log(10000, "ClientFxController", "Wanted to fetch info for: " + folderToBackup);
		// The tolerance is read from the system property syncrify.fileDateCompPadding and defaults
		// to 4000 ms; a non-numeric value throws NumberFormatException, which escapes this method
		// because it is outside the try.
		int fileDatePaddingInMilliseconds = Integer.parseInt(System.getProperty("syncrify.fileDateCompPadding", "4000"));
		
		
		FolderCountHolder holder = new FolderCountHolder();
		try {
			String fileLists = null;
			
			// A null listing passes this check and reaches the StringReader, which throws; the
			// Throwable handler below then logs it as a connection failure and the holder is still
			// returned.
			if ( (fileLists = new ServerClient().requestFileList(currentProfile.getServerUrl(-1), currentProfile.getName(), currentProfile.getUserId(), currentProfile.getPassword(), currentProfile.getSyncBox(), relativePath, false, true)) != null 
					&& fileLists.startsWith("ERROR: ")) {
				AppLog.log(40000, this, "Response returned from server while checking file status: " + fileLists);
				return null;
			}
			int timeZoneOffset = currentProfile.getTimeZoneOffset();
			
			LineNumberReader reader = new LineNumberReader(new StringReader(fileLists));
			String oneLine ;
			// A failure is logged and reading goes on with the next line
			while (true) {
				try {
					while(  (oneLine=reader.readLine()) != null) {
						// An empty line ends the listing; anything after it is ignored.
						if ( oneLine.length() == 0)
							break;
						RemoteFileInfo oneFileOnServer;
						if ( AddressUtils.isIgnoredName((oneFileOnServer = new RemoteFileInfo(oneLine)).getName()))
							continue;
						
						
						holder.fileCount ++;
						AppLog.log(10000, "ClientFxController", "One file: " + oneFileOnServer.getPath());
						
						FileTreeNodeFx oneNode;
						// Excluded items are left as they are
						if ( (oneNode = searchANodeInList(newlyAddedNodes, oneFileOnServer.getPath())) != null && oneNode.getfState() == FileState.FS_EXCLUDED)
							continue; 
						
						boolean isFolder=false;
						// Folders are reported with a size of -1
						if ( oneFileOnServer.getSize() == -1) {
							if ( oneNode != null) {
								oneNode.setfState(FS_NO_CHANGE);
								continue;
							}
							isFolder=true;
						}
						
						String topLevelFilePath = topLevelNode.getValue().getTopLevelObject().getLocalPath();
						String remoteFileName = oneFileOnServer.getPath();
						AppLog.log(10000, "ClientFxController", "TLFP = "+ topLevelFilePath + " and RFN = " + remoteFileName);
						File localFile = new File(BackupProfile.toLocalPath(currentProfile.getIncludedFolders(), topLevelFilePath, remoteFileName));
						
						// This branch covers a file missing locally or a server entry with no
						// matching node. A folder that exists locally but has no node falls
						// through the inner test without being counted, because its size is -1.
						if ( localFile.exists() == false || oneNode == null) {
							if ( localFile.exists() == false || oneNode != null || oneFileOnServer.getSize() != -1) {
								AppLog.log(10000, "ClientFxController", "Local file: " + localFile.getAbsolutePath() + " not found.");
								
								// File or folder not found on client: add a node for it to the tree
								if ( oneNode == null) {
									FileTreeNodeFx missingFileFolderNode = addMissingFolderFilesOnClient(parent, localFile, oneFileOnServer.getSize()==-1);
									if ( isFolder)
										missingFileFolderNode.setoType(ObjType.OT_FOLDER);
									missingFileFolderNode.setfState(FileState.FS_NOT_ON_CLIENT);
								} 
								
								holder.missingOnClientCount++;
							}
							continue;
						}
						// The profile's time zone offset is subtracted from the local timestamp
						// before comparing, so both sides are on the server's clock.
						long ldmOnClient = localFile.lastModified() - timeZoneOffset;
						// A file counts as unchanged in time when client and server timestamps
						// differ by less than the padding, e.g. 1000500 vs 1003000 ms gives 2500 <
						// 4000 and matches.
						boolean hisEqu = Math.abs(ldmOnClient - oneFileOnServer.getLastModified()) < fileDatePaddingInMilliseconds;
						long localFileLength = localFile.length();
						if ( hisEqu == false || localFileLength != oneFileOnServer.getSize()) {
							String out = "File: " + localFile.getName() +" did not match on "+ (hisEqu?"size":"time")+". " +
								"LMD on client: " + FileUtils.formatDate(ldmOnClient) + ". " +
								"LMD on server: " + FileUtils.formatDate(oneFileOnServer.getLastModified()) + 
								"Size on client: " + localFile.length() + ", size on server: " + oneFileOnServer.getSize();
							AppLog.log(10000, "ClientFxController", out);
							
							// oneNode is non-null here, since the branch above continues whenever
							// it is null.
							oneNode.setfState(FileTreeNodeFx.FileState.FS_MODIFIED);
							holder.modifiedCount++;
						} else {
							oneNode.setfState(FileTreeNodeFx.FileState.FS_NO_CHANGE);
						}
					}
				} catch (IOException e) {
					AppLog.log(40000, this, e.getMessage());
					continue;
				} catch (RecordParseException e) {
					AppLog.log(40000, this, e.getMessage());
					continue;
				}
				break;
			}
			
			// Update the newly added node for files which are not found on the server
			for(int i=0; i < newlyAddedNodes.size(); i++) {
				if ( newlyAddedNodes.get(i).getoType() == ObjType.OT_FILE && newlyAddedNodes.get(i).getfState() == FileState.FS_UNKNOWN) {
					newlyAddedNodes.get(i).setfState(FS_NOT_ON_SERVER);
					holder.notOnServerCount++;
				}					
			}
		} catch (Throwable e) {
			String debugString = "Remote server: " +  currentProfile.getServerUrl(-1) +
											", Profile: " + currentProfile.getName() + ", Path = " + relativePath;
			AppLog.log(40000, this, "Wanted to fetch a list of file changes from the server but could not connect. " + debugString  + ". Error - " + e.getMessage());
		}
		// The list is cleared even after an error, so the caller's list must not be reused for its
		// contents after this call.
		newlyAddedNodes.clear();  // clear the array so it does not contain a member from the previous run
		refreshFilesTree();  // Ensuring that the tree is refreshed
		
		return holder;
	}
	
	
	private void fetchQuotaMT() {
		String server = currentProfile.getServerUrl(-1);
		String uid = currentProfile.getUserId();
		String pwd = currentProfile.getPassword();

		// The filter is reset before the credential check, so it is empty even when quota is not
		// fetched.
		selFilterFromServer = "";
		
		if (server == null || uid == null || pwd == null || server.trim().length() == 0
				|| uid.trim().length() == 0 || pwd.trim().length() == 0)
			return;
		
		// The quota request runs on the calling thread; only the control update is moved to the FX
		// thread.
		QuotaInfo holder = new ServerClient().fetchQuota(server, uid, pwd);
		Runnable task = new Runnable() {
			@Override
			public void run() {
				setQuotaValuesToControls(holder);
			}
		};
		
		// Runs inline on the FX thread, otherwise posts it, so controls are only touched from the
		// FX thread.
		if (Platform.isFxApplicationThread()) 
			task.run();
		else
			Platform.runLater(task);
	}
	
	@Override
	public void fileProcessed(String fileName, int percentComplete, long totalSize) {
		
	}

	private void fillAvailableProfiles()  {
		Runnable task = new Runnable() {
			@Override
			public void run() {
				cmbProfiles.getItems().clear();
				// When multi-profile support is off, the flag passed asks for a single-profile
				// list.
				List<String> profileNames = BackupProfile.getProfileNames(AppConfig.getInstance().isMultiProfileEnabled() == false);
				for(String oneProfile:profileNames) 
					cmbProfiles.getItems().add(oneProfile);

				/* First time a user would install the application */
				if ( cmbProfiles.getItems().size() > 0) {
					cmbProfiles.getSelectionModel().select(0);
					loadCurrentProfile();
				} else {
					createDefaultProfileBasedOnMachineName();
				}
			}
		};
		
		if (Platform.isFxApplicationThread() ) 
			task.run();
		else
			Platform.runLater(task);
	}

	/**
	 * Each Windows-style "My ..." folder is tried only when the plain name is missing, so at most
	 * one of each pair is added.
	 */
	private void fillDefaultFoldersHardCoded() {
		String usersHomeDir = System.getProperty("user.home");
		File candidate = new File(usersHomeDir, "Desktop");
		if ( candidate.exists()) {
			addAFolderToProfile(candidate, null);
		}
		candidate = new File(usersHomeDir, "Documents");
		if ( candidate.exists())
			addAFolderToProfile(candidate, null);
		else {
			candidate = new File(usersHomeDir, "My Documents");
			if ( candidate.exists())
				addAFolderToProfile(candidate, null);
		}
		
		candidate = new File(usersHomeDir, "Music");
		if ( candidate.exists())
			addAFolderToProfile(candidate, null);
		else {
			candidate = new File(usersHomeDir, "My Music");
			if ( candidate.exists())
				addAFolderToProfile(candidate, null);
		}
		
		candidate = new File(usersHomeDir, "Pictures");
		if ( candidate.exists())
			addAFolderToProfile(candidate, null);
		else {
			candidate = new File(usersHomeDir, "My Pictures");
			if ( candidate.exists())
				addAFolderToProfile(candidate, null);
		}
		
		candidate = new File(usersHomeDir, "Videos");
		if ( candidate.exists())
			addAFolderToProfile(candidate, null);
		else {
			candidate = new File(usersHomeDir, "My Videos");
			if ( candidate.exists())
				addAFolderToProfile(candidate, null);
		}		
	}

	final boolean fillDefaultFoldersIfNecessary() {
		// proceed only if there are no folders added to this profile
		if ( currentProfile == null || currentProfile.getIncludedFolders().size() > 0 || currentProfile.getPlugins().size() > 0 ||
				currentProfile.getDefaultFoldersSource() == null || currentProfile.getDefaultFoldersSource().isEmpty())
			return false;
		boolean atLeastOneAdded = false;
		List<String> folders;
		// A failed fetch returns false, and folders that do not exist locally are skipped, so true
		// means at least one was really added.
		if ( (folders = new ServerClient().fetchDefaultFolders(currentProfile.getDefaultFoldersSource())) == null)
			return false;
		for(String oneFolder : folders) {
			File candidate = new File(oneFolder);
			if ( candidate.exists()) {
				atLeastOneAdded = true;
				addAFolderToProfile(candidate, null);
			}
		}
		return atLeastOneAdded;
	}

	private void fillExcludedFilesAndFolders() {
		lstExcludedFiles.getItems().clear();
		
          // Add the excluded items for the profile being viewed.
          List<ExcludedFile> excludedFiles;
          // A null list hides the excluded box; an empty list also hides it but still clears the
          // list above.
          if ( (excludedFiles = currentProfile.getExcludedFiles()) == null) {
        	  makeExcludedBoxVisible(false);
        	  return;
          }
          
          makeExcludedBoxVisible(excludedFiles.size() > 0);
          
          for(ExcludedFile oneExcludedFile: excludedFiles) {
        	  addOneExcludedObject(oneExcludedFile);
          }
	}

	private void fillFilesTreeWithTopLevelFolders() {
          if ( currentProfile == null || currentProfile.isConfigured() == false)
        	  return;
          
          FileTreeNodeFx profileNode = new FileTreeNodeFx(currentProfile.getName(), TvNodeType.NT_PROFILE_NAME);
          rootNode = new TreeItem<FileTreeNodeFx>(profileNode);
          trvFiles.setRoot(rootNode);
          // The listener is attached so expanding the root triggers lazy loading of its children.
          rootNode.expandedProperty().addListener(treeChangeListener);

          // Add the top level items in the profile for the profile being viewed.
          List<BackupFolder> fileHolders = currentProfile.getIncludedFolders();
          for (BackupFolder oneIncludedFileHolder : fileHolders) {
				File aTopLevelFile;
				// Included folders missing on disk are left out of the tree but stay in the
				// profile.
				if ((aTopLevelFile = new File(oneIncludedFileHolder.getLocalPath())).exists() == false)
					continue;

				addATopLevelFolderToTree(oneIncludedFileHolder, aTopLevelFile);
          }
          
          List<RestorePlugin> plugins = currentProfile.getPlugins();
          for(RestorePlugin onePlugin: plugins) {
        	  addBackupPluginToTree(onePlugin);
          }
          rootNode.setExpanded(true);
	}

	private void fillSchedulerInfoForService(BackupProfile oneProfile) {
		chkSunday.setSelected(false);
		chkMonday.setSelected(false);
		chkTuesday.setSelected(false);
		chkWednesday.setSelected(false);
		chkThursday.setSelected(false);
		chkFriday.setSelected(false);
		chkSaturday.setSelected(false);
		
		// if no profile could be found
		if ( oneProfile == null) {
			cmbHour.getSelectionModel().select(0);
			cmbMinutes.getSelectionModel().select(0);
			cmbSchedOptions.getSelectionModel().select(0);
			return;
		}

		// If it is a daily schedule
		if ( oneProfile.getScheduleType() == 1) {
			
			try {
				// the days of the week are bit flags, Sunday first
				chkSunday.setSelected(oneProfile.isScheduledOn(1));
				chkMonday.setSelected(oneProfile.isScheduledOn(2));
				chkTuesday.setSelected(oneProfile.isScheduledOn(4));
				chkWednesday.setSelected(oneProfile.isScheduledOn(8));
				chkThursday.setSelected(oneProfile.isScheduledOn(16));
				chkFriday.setSelected(oneProfile.isScheduledOn(32));
				chkSaturday.setSelected(oneProfile.isScheduledOn(64));
				
				// The value is minutes after midnight, e.g. 570 gives hour index 9 and minute
				// index 30, so the combo items must start at 0 and step by one.
				int hourIndex = oneProfile.getScheduleValue()/60;
				int minuteIndex = oneProfile.getScheduleValue()  - ((hourIndex) * 60);
				
				cmbHour.getSelectionModel().select(hourIndex);
				cmbMinutes.getSelectionModel().select(minuteIndex);
			} catch (ScheduleException e) {
				displayError(e.getMessage());
			}
			
			cmbSchedOptions.getSelectionModel().select(0);
		// if it is an interval scheduler
		} else if ( oneProfile.getScheduleType() == 2) {
			txtIntervalMinutes.setText(oneProfile.getScheduleValue()+"");
			cmbSchedOptions.getSelectionModel().select(1);
		// if it is running on startup only
		} else if ( oneProfile.getScheduleType() == 3) {
			cmbSchedOptions.getSelectionModel().select(2);
		}
	}

	private List<FileTreeNodeFx> fillTreeItemsWithFoldersAndFiles(TreeItem<FileTreeNodeFx> theItem) {
		List<FileTreeNodeFx> newlyAddedNodes = new ArrayList<FileTreeNodeFx>();
		// The children are already loaded unless the first entry is the garbage node
		TreeItem<FileTreeNodeFx> item;
		// Children are assumed to exist; an item with no children throws here. If the first child
		// is not the dummy node, the children were loaded already and are returned as they are.
		if ( (item = theItem.getChildren().get(0)).getValue().getnType() != NT_GARBAGE_NODE) {
			for(TreeItem<FileTreeNodeFx> oneItem : theItem.getChildren()) {
				FileTreeNodeFx oneNode = oneItem.getValue();
				newlyAddedNodes.add(oneNode);
			}
			return newlyAddedNodes;
		}
		
		// delete the node so we can start adding folders/files
		theItem.getChildren().clear();
		
		// read the contents from the disk and add the folders in upper section of the tree
		File theFile = theItem.getValue().getTheFile();
		TreeItem<FileTreeNodeFx> topLevelTreeItem ; 
		// A missing folder leaves the item with no children after the clear above.
		if ( theFile.exists() == false)
			return newlyAddedNodes;
		
		if ( (topLevelTreeItem = getTreeItemForTopLevelNode(theItem)) == null) {
			AppLog.log(40000, this, "Unable to locate top level node.");
			return newlyAddedNodes;
		}
		
		BackupFolder theHolder = topLevelTreeItem.getValue().getTopLevelObject();
		FileNameFilter filter = createFileNameFilter(theHolder);
		String serverPath = topLevelTreeItem.getValue().getTopLevelObject().getServerPath();
		
		File[] children ; 
		if ( (children = filter == null ? theFile.listFiles():theFile.listFiles(filter)) != null) {
			// ITERATION: FOLDER_TVNODE_TYPE
			for(File oneFile: children) {
				if (AddressUtils.isIgnoredName(oneFile.getName()))
					continue;
				
				if ( oneFile.isDirectory() == false)
					continue;

				FileTreeNodeFx aFolderNode = new FileTreeNodeFx(oneFile.getName(), NT_LEAF, OT_FOLDER);
				aFolderNode.setTheFile(oneFile);
				newlyAddedNodes.add(aFolderNode);
				TreeItem<FileTreeNodeFx> aChildNode = new TreeItem<FileTreeNodeFx>(aFolderNode);
				theItem.getChildren().add(aChildNode);

				// Each folder item gets the listener so its own expansion loads it lazily.
				aChildNode.expandedProperty().addListener(treeChangeListener);
				
				// if the folder is excluded
				if ( currentProfile.isExcluded(serverPath, oneFile))
					aFolderNode.setfState(FileState.FS_EXCLUDED);
				else
					// just to show the "+" indicator next to the folder
					addADummyNode(aChildNode);
			}

			// ITERATION: FILE_TVNODE_TYPE
			for(File oneFile: children) {
				if (AddressUtils.isIgnoredName(oneFile.getName()))
					continue;
				if ( oneFile.isFile() == false)
					continue;
				
				FileTreeNodeFx aFileNode = new FileTreeNodeFx(oneFile.getName(), NT_LEAF, OT_FILE);
				aFileNode.setTheFile(oneFile);
				newlyAddedNodes.add(aFileNode);
				TreeItem<FileTreeNodeFx> aChildNode = new TreeItem<FileTreeNodeFx>(aFileNode);
				theItem.getChildren().add(aChildNode);
				
				// if the file is excluded
				if ( currentProfile.isExcluded(serverPath, oneFile))
					aFileNode.setfState(FileState.FS_EXCLUDED);
			}
		} else if ( theItem.getValue() != null) {  // no access to folder or node
			theItem.getValue().setfState(FileState.FS_NO_ACCESS);
		}

		return newlyAddedNodes;
	}

	@Override
	public BackupProfile getCurrentProfile() {
		return currentProfile;
	}

	/**
	 * Counts the files in the local folder of the given node.
	 */
	private FolderCountHolder getFileFoldersForLocalPath(TreeItem<FileTreeNodeFx> parentNode) {
		FolderCountHolder holder = new FolderCountHolder();
   	   File localParentFolder;
   	   if ( (localParentFolder = parentNode.getValue().getTheFile()) == null)
   		   return null;

   	   File[] children;
   	   if ( (children = localParentFolder.listFiles()) == null)
   		   return null;
   	   int totalFiles = 0;
   	   for(File oneFile:children) {
			if ( AddressUtils.isIgnoredName(oneFile.getName()))
				continue;
   		   if ( oneFile.isFile())
   			   totalFiles ++;
   	   }
   	   
   	   holder.fileCount = totalFiles;
   	   
   	   return holder;
	}

	private int getIgnoranceState(TreeItem<FileTreeNodeFx> selectedNode) {
		int currentIgnoranceState = IgnoranceState.NONE;
		if ( selectedNode == null || selectedNode.getValue() == null)
        	currentIgnoranceState = IgnoranceState.NONE;
     	else if ( selectedNode.getValue().getoType() == ObjType.OT_FILE) {
     		if ( selectedNode.getValue().getfState() == FileState.FS_EXCLUDED) 
     			currentIgnoranceState = IgnoranceState.EXCLUDED;
     		else
     			currentIgnoranceState = IgnoranceState.FILE;
     	} else if ( selectedNode.getValue().getoType() == ObjType.OT_FOLDER) {
     		if ( selectedNode.getValue().getfState() == FileState.FS_EXCLUDED) 
     			currentIgnoranceState = IgnoranceState.EXCLUDED_BY_ANCESTOR;
     		else
     			currentIgnoranceState = IgnoranceState.FOLDER;
      	}
		return currentIgnoranceState;
	}

	@Override
	public int getPreferredHostIndex() {
		return ArtifactFetcher.getInstance().getPreferredHostIndex(currentProfile);
	}

	private String getRelativePathOnServerForRestoration(String path, File selectedFile) {
		return BackupProfile.toServerRelativePath(currentProfile.getIncludedFolders(), path, selectedFile);
	}

	/**
	 * Selection states used to decide which ignore actions apply; NONE covers a null selection and
	 * plugin or other node types.
	 */
	static final class IgnoranceState {
		public static final int FILE = 1;
		public static final int FOLDER = 2;
		public static final int EXCLUDED = 3;
		public static final int EXCLUDED_BY_ANCESTOR = 4;
		public static final int NONE = 5;
		
	}
}
