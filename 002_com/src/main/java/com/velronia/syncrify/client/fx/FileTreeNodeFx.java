/*
 * Holds the data behind one tree-view node: its text, its node kind, its object kind, its sync
 * state, its backing file or plugin, its owning backup job and its folder counts. getIv turns the
 * node kind, object kind and state into an icon. toString returns the text, so a tree cell that
 * shows the item by default shows that text. A placeholder node of the garbage kind always shows a
 * wait message instead of its given name.
 */
package com.velronia.syncrify.client.fx;

import com.velronia.syncrify.client.BackupJob;
import com.velronia.syncrify.client.Messages;
import com.velronia.syncrify.client.plugin.RestorePlugin;

import java.io.File;

import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

/**
 * Tree node item class for JavaFX.
 */
public class FileTreeNodeFx {

	/**
	 * The state starts as FS_UNKNOWN in the constructor and, together with ObjType, selects the
	 * icon in getIv.
	 */
	public enum FileState					{FS_UNKNOWN, FS_NO_CHANGE, FS_NOT_ON_CLIENT, FS_NOT_ON_SERVER, FS_MODIFIED, FS_NO_ACCESS, FS_EXCLUDED}
	public enum ObjType						{OT_FILE, OT_FOLDER, OT_PLUGIN, OT_OTHER}
	public enum TvNodeType					{NT_PROFILE_NAME, NT_TOP_LEVEL_FOLDER, NT_LEAF, NT_GARBAGE_NODE}

	/**
	 * Read once from Messages when the class loads.
	 */
	private static final String GARBAGE_NODE_DATA = Messages.getInstance().getString("STS_PROCESSING_WAIT");

	public static final Image imgRoot 	= new Image("/images/newProfile.gif");
	public static final Image imgFolder = new Image("/images/folder_open_16.gif");
	public static final Image imgFile 	= new Image("/images/file_16.gif");
	
	public static final Image imgFolderNotOnClient 	= new Image("/images/folder_missing_on_client.png");
	public static final Image imgFileNotOnClient 	= new Image("/images/file_missing_on_client.png");
	public static final Image imgFolderNotOnServer 	= new Image("/images/folder_missing_on_server.png");
	public static final Image imgFileNotOnServer 	= new Image("/images/file_missing_on_server.png");
	public static final Image imgFolderModified 	= new Image("/images/folder_modified.png");
	public static final Image imgFileModified 		= new Image("/images/file_modified.png");
	public static final Image imgFolderNoAccess 	= new Image("/images/folder_access_denied.png");
	public static final Image imgFileNoAccess 		= new Image("/images/file_access_denied.png");
	/**
	 * The excluded icons reuse ExcludedListCell's images, so the tree and the exclusion list show
	 * the same pictures.
	 */
	public static final Image imgFolderExcluded 	= ExcludedListCell.imgIgnoredFolder;
	public static final Image imgFileExcluded 		= ExcludedListCell.imgIgnoredFile;
	
	public static final Image imgPlugin = new Image("/images/plugin1.gif");

	private String 					data;
	private TvNodeType				nType;
	private ObjType 				oType;
	private FileState 				fState;
	/**
	 * theFile and thePlugin stay null until their setters are called; the constructors set
	 * neither.
	 */
	private File					theFile;
	private RestorePlugin			thePlugin;
	
	private BackupJob 		topLevelObject;			// Link to the profile object to which this object belongs to.
	/**
	 * Also null until setFcHolder is called.
	 */
	private FolderCountHolder 		fcHolder;				// Number of files/folders/bytes found within the current node


	/**
	 * Defaults the object type to OT_OTHER, so such a node shows the folder icon unless it is a
	 * profile node.
	 */
	public FileTreeNodeFx(String nodeName, TvNodeType nType) {
		this(nodeName, nType, ObjType.OT_OTHER);
	}

	public FileTreeNodeFx(String nodeName, TvNodeType nType, ObjType type) {
		this.data = nodeName;
		this.oType = type;
		this.fState = FileState.FS_UNKNOWN;
		setnType(nType);
		// Any name passed in for a garbage node is discarded in favour of the wait message.
		if ( nType == TvNodeType.NT_GARBAGE_NODE ) {
			this.data = GARBAGE_NODE_DATA;
		}
	}

	public String getData() {
		return data;
	}

	public FileState getfState() {
		return fState;
	}
	
	/**
	 * Decides which image should be displayed for this node.
	 */
	public ImageView getIv() {

		// Order of evaluation is important here. The last if is ALWAYS for the folder.
		if ( nType == TvNodeType.NT_PROFILE_NAME ) {
			// Tested first, so a profile node always gets the root icon whatever its object type
			// or state.
			return new ImageView(imgRoot);
		}
		// setoType can store null, and a null type falls back to the folder icon.
		if ( oType == null ) {
			return new ImageView(imgFolder);
		}
		
		// Each state matches at most one branch. FS_UNKNOWN and FS_NO_CHANGE match none, so they
		// fall through to the plain file icon.
		if ( oType == ObjType.OT_FILE ) {
			if ( fState == FileState.FS_MODIFIED ) {
				return new ImageView(imgFileModified);
			} else if ( fState == FileState.FS_NO_ACCESS ) {
				return new ImageView(imgFileNoAccess);
			} else if ( fState == FileState.FS_NOT_ON_CLIENT ) {
				return new ImageView(imgFileNotOnClient);
			} else if ( fState == FileState.FS_NOT_ON_SERVER ) {
				return new ImageView(imgFileNotOnServer);				
			} else if ( fState == FileState.FS_EXCLUDED ) {
				return new ImageView(imgFileExcluded);				
			}
			return new ImageView(imgFile);
		} else if ( oType == ObjType.OT_FOLDER ) {
			if ( fState == FileState.FS_MODIFIED ) {
				return new ImageView(imgFolderModified);
			} else if ( fState == FileState.FS_NO_ACCESS ) {
				return new ImageView(imgFolderNoAccess);				
			} else if ( fState == FileState.FS_NOT_ON_CLIENT ) {
				return new ImageView(imgFolderNotOnClient);
			} else if ( fState == FileState.FS_NOT_ON_SERVER ) {
				return new ImageView(imgFolderNotOnServer);				
			} else if ( fState == FileState.FS_EXCLUDED ) {
				return new ImageView(imgFolderExcluded);				
			}
			return new ImageView(imgFolder);
		} else if ( oType == ObjType.OT_PLUGIN ) {
			return new ImageView(imgPlugin);
		} else {
			return new ImageView(imgFolder);
		}
	}

	public TvNodeType getnType() {
		return nType;
	}

	public ObjType getoType() {
		return oType;
	}

	public File getTheFile() {
		return theFile;
	}

	public BackupJob getTopLevelObject() {
		return topLevelObject;
	}

	public void setData(String data) {
		this.data = data;
	}

	public void setfState(FileState fState) {
		this.fState = fState;
	}

	public void setnType(TvNodeType nType) {
		this.nType = nType;
	}

	public void setoType(ObjType oType) {
		this.oType = oType;
	}

	public void setTheFile(File file) {
		this.theFile = file;
	}

	public void setTopLevelObject(BackupJob topLevelObject) {
		this.topLevelObject = topLevelObject;
	}

	/**
	 * Unlike toString, this adds the state, node type and object type, which helps when tracing
	 * icon choices.
	 */
	public String toDebugString() {
		return data +", State = "+ fState +", NodeType: "+ nType+", Object Type: "+ oType;
	}

	@Override
	public String toString() {
		return data;
	}

	public FolderCountHolder getFcHolder() {
		return fcHolder;
	}

	public void setFcHolder(FolderCountHolder fcHolder) {
		this.fcHolder = fcHolder;
	}
	
	public RestorePlugin getThePlugin() {
		return thePlugin;
	}

	public void setThePlugin(RestorePlugin thePlugin) {
		this.thePlugin = thePlugin;
	}
}
