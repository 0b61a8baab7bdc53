package fileops;

import java.io.File;

/**
 * This class provides access to frequently requested special user folders, whose names
 * may vary from machine to machine.
 */
public final class SpecialFolders
{

	/**
	 * The folder types that this class supports. Not all special folders are supported
	 * cross-platform. Be certain to null check for the existence of the folder when attempting to
	 * load it.
	 */
	public static final class FolderType
	{
		/**
		 * The codes are plain ints, so locateFolder accepts any value; an unknown one looks up
		 * "AnInvalidPath" under the home folder.
		 */
		public static final int DESKTOP = 1;
		public static final int DOCUMENTS = 2;
		public static final int MUSIC = 3;
		public static final int VIDEOS = 4;
		public static final int PICTURES = 5;
	}

	/**
	 * Given the required special folder type, it returns a folder that contains that type if one could be found.
	 * @param aFolderType The type of folder that is requested (e.g. DESKTOP)
	 * @return A loaded folder, or null if that folder could not be found. If null, do not
	 * attempt to load a file list from that folder or it may result in a NullPointerException being thrown.
	 */
	public File locateFolder(int aFolderType)
	{
		// Get the folder path name of the user's home directory
		String theUsersHomeDir = System.getProperty("user.home");

		// Try the plain folder name first
		File result = new File(theUsersHomeDir,
			aFolderType == FolderType.DESKTOP ? "Desktop" :
			aFolderType == FolderType.MUSIC ? "Music" :
			aFolderType == FolderType.DOCUMENTS ? "Documents" :
			aFolderType == FolderType.VIDEOS ? "Videos" :
			aFolderType == FolderType.PICTURES ? "Pictures" : "AnInvalidPath");

		// Returns the first candidate that exists, which may be a file rather than a folder, since
		// only exists() is checked.
		if (result.exists())
		{
			return result;
		}

		// Same as the previous code except we append "My " at the front of the folder name.
		result = new File(theUsersHomeDir,
			aFolderType == FolderType.DESKTOP ? "Desktop" :
			aFolderType == FolderType.MUSIC ? "My Music" :
			aFolderType == FolderType.DOCUMENTS ? "My Documents" :
			aFolderType == FolderType.VIDEOS ? "My Videos" :
			aFolderType == FolderType.PICTURES ? "My Pictures" : "AnInvalidPath");

		if (result.exists())
		{
			return result;
		}

		// Neither variant exists.
		return null;
	}
}
