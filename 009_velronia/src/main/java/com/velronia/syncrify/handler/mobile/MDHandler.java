/*
 * Serves the mobile pages: handle reads the st parameter and runs one branch, covering browsing,
 * download, emailing a file, deletion, entering a share password, and admin views that need access
 * level 2. File requests carry a Base64 UTF-8 path in fn, which resolveRequestPath splits into
 * share name and label and resolves under the share's mounting point. Any resolved path whose
 * canonical form leaves the mounting point is rejected. A checked share password is kept in the
 * session under ENC_PASS_SESSION_ATTR plus the share name, and is later used to decrypt files into
 * per-session temp copies.
 */
package com.velronia.syncrify.handler.mobile;

import com.velronia.ajaxfe.client.AFEException;
import com.velronia.ajaxfe.client.MountingPoint;
import com.velronia.ajaxfe.server.FileManager;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.EmailValidator;
import com.velronia.crypto.Base64Codec;
import com.velronia.crypto.FileEncryptor;
import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.servlet.base.AbstractPageHandler;
import com.velronia.syncrify.backupschedule.BackupRecordGroups;
import com.velronia.syncrify.backupschedule.UpcomingBackupRegistry;
import com.velronia.syncrify.bean.ActivityBean;
import com.velronia.syncrify.bean.FileFolderHolder4MobileDevices;
import com.velronia.syncrify.cache.DiskUsageCalculator;
import com.velronia.syncrify.cache.DiskUsageStats;
import com.velronia.syncrify.cache.JobRegistry;
import com.velronia.syncrify.cache.VersionFile;
import com.velronia.syncrify.clientadmin.ClientPingManager;
import com.velronia.syncrify.filemanager.SyncrifyFileManagerServer;
import com.velronia.syncrify.handler.Activity;
import com.velronia.syncrify.ping.ClientPingData;
import com.velronia.syncrify.users.DefaultUserHolder;
import com.velronia.syncrify.users.UserManagerFactory;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class MDHandler extends AbstractPageHandler {

	/**
	 * Prefix of the session key holding a share's password; the full key is this prefix followed
	 * by the share name, built inline throughout handle.
	 */
	public static final String ENC_PASS_SESSION_ATTR = "EncPassSA_";

	/**
	 * Name of the session attribute that holds the encryption password of a mounting point.
	 */
	public static String getSessionVarNameForEncryptionPwd(String mountName) {
		return ENC_PASS_SESSION_ATTR + mountName;
	}

	/**
	 * Reverses encodePath by Base64-decoding fn and reading the bytes as UTF-8; the catch only
	 * covers the charset lookup and then returns the raw text.
	 */
	private static String decodeParameter(final String i_sParam) {
		try {
			return new String(Base64Codec.decode(i_sParam.toCharArray()),
			"UTF-8");
		} catch (UnsupportedEncodingException usee) {
			return i_sParam;
		}
	}

	/**
	 * Directories are listed and files get their options page. Anything else is logged and falls
	 * back to the mounting-point list.
	 */
	private void showFileOrFolder(final DefaultUserHolder i_oUser) {
		final MobileShareInfo oShareInfo = resolveRequestPath();
		// Only a blank label, meaning the share root itself, reads the share's meta file. When
		// that share is encrypted and has no session password, the password page is shown instead.
		if (oShareInfo.label.trim().length() == 0) {
			final DiskUsageCalculator oReader = new DiskUsageCalculator();
			final DiskUsageStats oStats = oReader.readMetaFile(i_oUser,
					oShareInfo.shareName);
			if (oStats.isEncrypted()) {
				final Object oSessPass = request.getSession().getAttribute(
						ENC_PASS_SESSION_ATTR + oShareInfo.shareName);
				if (oSessPass == null) {
					dispatchToJsp("ipEncPass.jsp");
					return;
				}
			}
		}

		if (oShareInfo.file.isDirectory()) {
			showFolderContents(oShareInfo.file, oShareInfo.filePath);
		} else if (oShareInfo.file.isFile()) {
			showFileContents(oShareInfo.file);
		} else {
			// Reached when the resolved path is neither an existing file nor a folder, for example
			// an entry removed since it was listed.
			LoggingFW
			.log(
					LoggingFW.ERROR,
					this,
					new StringBuilder(
					"Selected file is ")
					.append(
					"neither a file or folder. ")
					.append(
							oShareInfo.filePath)
							.toString());
			showMountingPoints(i_oUser);
		}
	}

	/**
	 * The still-encoded fn goes back to the page so its actions target the same file; the size
	 * shows the grouped byte count and, in brackets, the formatted size.
	 */
	private void showFileContents(final File i_oFile) {
		request.setAttribute("fn", request.getParameter("fn"));
		request.setAttribute("selectedFile", i_oFile);
		request.setAttribute("fileName", i_oFile.getName());
		request.setAttribute("fileSize", new StringBuilder(String
				.valueOf(GenericUtils.formatNumber(i_oFile.length())))
				.append(" (").append(GenericUtils.formatSize(i_oFile.length()))
				.append(")").toString());
		request.setAttribute("fileLmd", GenericUtils.formatDate(i_oFile
				.lastModified()));
		setBackLink(resolveRequestPath());
		dispatchToJsp("ipFileOptions.jsp");
	}

	private void showMessage(final String lsMessage) {
		request.setAttribute("errorMessage", lsMessage);
		dispatchToJsp("ipConfMessage.jsp");
	}

	/**
	 * Only mounting points the user may read become folder entries, each with its path
	 * Base64-encoded for fn. A failure fetching them is logged and produces an empty list instead
	 * of an error page.
	 */
	private void showMountingPoints(final DefaultUserHolder i_HUser) {
		MountingPoint aoMountingPoints[] = null;
		try {
			final FileManager oFileManager = FileManager.getInstance();
			aoMountingPoints = oFileManager.getMountingPoints(request);
		} catch (Exception afex) {
			LoggingFW.log(LoggingFW.ERROR, this,
					"Unable to get mounting points for "
					+ i_HUser.getLogin());
		}
		final List<Object> olFoldersFiles = new ArrayList<Object>();
		if (aoMountingPoints != null) {
			for (int i = 0; i < aoMountingPoints.length; i++) {
				if (aoMountingPoints[i].isReadAllowed()) {
					final String lsMountingPoint = encodePath(aoMountingPoints[i].getPath());
					final FileFolderHolder4MobileDevices oFileFolder = new FileFolderHolder4MobileDevices();
					oFileFolder.setFile(false);
					oFileFolder.setName(aoMountingPoints[i].getFriendlyName());
					oFileFolder.setPath(lsMountingPoint);
					olFoldersFiles.add(oFileFolder);
				}
			}
		}
		request.setAttribute("availableFolders", olFoldersFiles);
		dispatchToJsp("ipFilesFolder.jsp");
	}

	/**
	 * Calls collectEntries twice over one listing, first with false for folders and then with true
	 * for files, so folders appear above files.
	 */
	private void showFolderContents(final File i_oDirToOpen,
			final String i_sActualPath) {
		final File aoFolderContents[] = i_oDirToOpen.listFiles();
		final List<Object> olFoldersFiles = new ArrayList<Object>();
		collectEntries(i_sActualPath, aoFolderContents, olFoldersFiles, false);
		collectEntries(i_sActualPath, aoFolderContents, olFoldersFiles, true);
		setBackLink(resolveRequestPath());
		request.setAttribute("availableFolders", olFoldersFiles);
		dispatchToJsp("ipFilesFolder.jsp");
	}

	/**
	 * Encodes the path's UTF-8 bytes with Base64Codec so it can travel in fn; decodeParameter
	 * turns it back.
	 */
	private static String encodePath(final String i_sName) {
		try {
			return new String(Base64Codec.encode(i_sName.getBytes("UTF-8")));
		} catch (final UnsupportedEncodingException uee) {
			return i_sName;
		}
	}

	/**
	 * Adds the entries of the folder that are files (or folders, when i_bFile
	 * is false) to the list, with their paths encoded.
	 */
	private void collectEntries(final String i_sRummagePath,
			final File aoFolderContents[], final List olFilesFolders,
			final boolean i_bFile) {
		for (int j = 0; j < aoFolderContents.length; j++) {
			if (aoFolderContents[j].isFile() == i_bFile) {
				final FileFolderHolder4MobileDevices oFileFolder = new FileFolderHolder4MobileDevices();
				// Names ending in the deleted-file, deleted-folder or version suffix are hidden;
				// e.g. report.txt._synDeletedFile is never listed.
				if (aoFolderContents[j].getName().endsWith("._synDeletedFile")
						|| aoFolderContents[j].getName().endsWith(
						"._synDeletedDir")
						|| aoFolderContents[j].getName()
						.endsWith(VersionFile.versionSuffix)) {
					// Don't display files with these endings
					continue;
				}
				// Child paths are built with '/' on every platform, since they are request paths
				// that are encoded into fn, not local file paths.
				final String lsCompletePath = i_sRummagePath
				+ "/"
				+ aoFolderContents[j].getName();
				final String lsEncodedPath = encodePath(lsCompletePath);
				oFileFolder.setFile(i_bFile);
				oFileFolder.setName(aoFolderContents[j].getName());
				oFileFolder.setPath(lsEncodedPath);
				olFilesFolders.add(oFileFolder);
			}
		}
	}

	/**
	 * Looks up the current worker's user holder through a fresh user manager; in the email branch
	 * a null result is reported as an expired session.
	 */
	private DefaultUserHolder currentUserHolder() {
		final String lsLogin = worker.getUserName();
		final UserManagerFactory oUmf = UserManagerFactory.getInstance();
		return oUmf.createUserManager().fetchUserHolder(lsLogin, null);
	}

	/**
	 * The share name is everything up to and including the first '$' found after the first
	 * character, and the label is the rest. E.g. "docs$/a/b.txt" gives share "docs$" and label
	 * "/a/b.txt", while a path with no such '$' is taken whole as the share with an empty label.
	 */
	private MobileShareInfo resolveRequestPath() {
		final MobileShareInfo oShareInfo = new MobileShareInfo(this);
		final String lsRequestPath = decodeParameter(request.getParameter("fn"));
		final SyncrifyFileManagerServer oFileManager = new SyncrifyFileManagerServer();
		if (lsRequestPath == null) {
			oShareInfo.shareName = "";
		} else {
			final int iDollarIndex = lsRequestPath.indexOf('$');
			if (iDollarIndex > 0) {
				oShareInfo.shareName = lsRequestPath.substring(0,
						iDollarIndex + 1);
			} else {
				oShareInfo.shareName = lsRequestPath;
			}
		}
		oShareInfo.label = lsRequestPath.substring(oShareInfo.shareName
				.length());

		// The file manager maps the share name to a local folder for this request, and the label
		// is then resolved beneath it.
		final File oMountingPoint = oFileManager
		.getAbsolutePathFromMountingPoint(request, oShareInfo.shareName);
		oShareInfo.file = new File(oMountingPoint, oShareInfo.label.toString());
		// Canonical paths resolve labels such as "/../x", so a label climbing out of the mounting
		// point ends the request with a SecurityException. A null mounting point is compared as
		// the current directory.
		if (!isWithin(oMountingPoint == null ? new File("") : oMountingPoint,
				oShareInfo.file)) {
			throw new SecurityException(
					"Requested path is outside of the mounting point");
		}
		oShareInfo.filePath = lsRequestPath;
		return oShareInfo;
	}

	/**
	 * True when the file's canonical path equals the base or starts with the base plus a
	 * separator. The added separator keeps "/data/share2" from matching base "/data/share", and an
	 * IOException while canonicalizing counts as outside.
	 */
	private static boolean isWithin(final File i_oBase, final File i_oFile) {
		try {
			final String lsBase = i_oBase.getCanonicalPath();
			final String lsFile = i_oFile.getCanonicalPath();
			final String lsPrefix = lsBase.endsWith(File.separator) ? lsBase
					: lsBase + File.separator;
			return lsFile.equals(lsBase) || lsFile.startsWith(lsPrefix);
		} catch (final IOException ioe) {
			return false;
		}
	}

	/**
	 * The branch is chosen by st. Admin values with any access level other than 2 drop to the
	 * final else, and every branch that completes returns true.
	 */
	@Override
	public boolean handle() {
		final DefaultUserHolder oUser = currentUserHolder();
		final String lsTransactionType = request.getParameter("st");
		request.setAttribute("rightLink", "app?operation=mdh");
		request.setAttribute("rightLinkLabel", "Home");
		if (lsTransactionType != null && lsTransactionType.equals("dff")) {
			showFileOrFolder(oUser);
		} else if (lsTransactionType != null && lsTransactionType.equals("sve")) {
			// Prepares the email form: the recipient defaults to the last one kept in the session,
			// and the subject and body name the file.
			final MobileShareInfo oShareInfo = resolveRequestPath();
			setBackLink(oShareInfo);
			request.setAttribute("fn", request.getParameter("fn"));
			request.setAttribute("jfn", oShareInfo.file.getName());
			request.setAttribute("recipient", request.getSession()
					.getAttribute("LastMobilePBRecipient"));
			final String lsSubject = new StringBuilder("Attachment: ").append(
					oShareInfo.file.getName()).toString();
			final String lsMessageBody = new StringBuilder().append(
					oShareInfo.file.getName()).append(
					" is attached to this message.").toString();
			request.setAttribute("attachedInline", "true");
			request.setAttribute("subject", lsSubject);
			request.setAttribute("message", lsMessageBody);
			dispatchToJsp("ipPromptForPublicLink.jsp");
		} else if (lsTransactionType != null && lsTransactionType.equals("dnl")) {
			// With a session password for the share, the file is decrypted to a temp copy and
			// served under its original name. Without one, the stored file is served as is.
			final MobileShareInfo oShareInfo = resolveRequestPath();
			final File oFileInLink = oShareInfo.file;
			final boolean bWorkAroundIpadDeletionBug = true;
			final Object oEncPass = request.getSession().getAttribute(
					ENC_PASS_SESSION_ATTR + oShareInfo.shareName);
			final boolean bProceedWithDownload = oEncPass != null;

			if (bProceedWithDownload) {
				final File oTempFile = decryptToTemp(oShareInfo, request
						.getSession().getAttribute(
								ENC_PASS_SESSION_ATTR + oShareInfo.shareName)
								.toString());
				if (oTempFile != null) {
					serveFile(oTempFile, bWorkAroundIpadDeletionBug,
							oFileInLink.getName());
				}
			} else {
				final File oAbsoluteLink = oFileInLink;
				serveFile(oAbsoluteLink, bWorkAroundIpadDeletionBug);
			}
		} else if (lsTransactionType != null
				&& lsTransactionType.equals("sfve")) {
			// A blank recipient or message returns to the form with an error, and a null user
			// holder is reported as an expired session.
			final MobileShareInfo oShareInfo = resolveRequestPath();
			final String lsSubject = request.getParameter("subject");
			final String lsRecipient = request.getParameter("recipient");
			final String lsMessage = request.getParameter("message");
			if (lsRecipient == null || lsRecipient.trim().length() == 0
					|| lsMessage == null || lsMessage.trim().length() == 0) {
				request
				.setAttribute("errorMessage",
				"Recipient and "
				+ "body cannot be left blank");
				request.setAttribute("fn", request.getParameter("fn"));
				request.setAttribute("jfn", oShareInfo.file.getName());
				dispatchToJsp("ipPromptForPublicLink.jsp");
				return true;
			}
			try {
				final DefaultUserHolder oUserHolder = currentUserHolder();
				if (oUserHolder == null) {
					request.setAttribute("errorMessage",
					"Not valid user. You session "
					+ "appears to be expired.");
					request.setAttribute("fn", request.getParameter("fn"));
					request.setAttribute("jfn", oShareInfo.file.getName());
					dispatchToJsp("ipPromptForPublicLink.jsp");
					return true;
				}

				final EmailValidator oMailSender = getMailer(oUserHolder
						.getFullName());
				oMailSender.setFromAddress(oUserHolder.getLogin());
				final List<File> olEmbeddedFiles = new ArrayList<File>(5);
				final Object oEncPass = request.getSession().getAttribute(
						ENC_PASS_SESSION_ATTR + oShareInfo.shareName);
				final boolean bProceedWithEmail = oEncPass != null;

				// Encrypted shares attach the decrypted temp copy. When decryption returns null
				// its page has already been shown, so the branch returns at once.
				if (bProceedWithEmail) {
					final File oTempFile = decryptToTemp(oShareInfo, request
							.getSession().getAttribute(
									ENC_PASS_SESSION_ATTR
									+ oShareInfo.shareName).toString());
					if (oTempFile == null) {
						return true;
					}
					olEmbeddedFiles.add(oTempFile);
				} else {
					olEmbeddedFiles.add(oShareInfo.file);
				}

				oMailSender
				.sendMailWithAttachments(
						lsRecipient,
						"",
						"",
						lsSubject,
						"<html><body>"
						+ lsMessage
						+ "</body></html>",
						true, olEmbeddedFiles);
			} catch (final VelroniaException _se) {
				LoggingFW.log(LoggingFW.ERROR, this,
						"Unable to send email for public link. "
						+ _se.getMessage());
			}
			final String lsInfoMesg = "<h2>Success</h2>Email"
				+ " has been sent successfully containing your selected"
				+ " file.";
			request.setAttribute("infoMessage", lsInfoMesg);
			dispatchToJsp("ipConfMessage.jsp");
		} else if (lsTransactionType != null
				&& lsTransactionType.equals("delf")) {
			// After deleting, the parent folder is listed, with its request path rebuilt from the
			// share name and the label's parent.
			final MobileShareInfo oShareInfo = resolveRequestPath();
			oShareInfo.file.delete();
			showFolderContents(oShareInfo.getParentFolder(), oShareInfo.shareName + oShareInfo.getLabelParentPath());
		} else if (lsTransactionType != null
				&& lsTransactionType.equals("aep")) {
			// The typed password's hashCode is tested against the first file found in the folder.
			// Codes -1 to -4 each show their own message, and any other code stores the password
			// and reopens the folder.
			final MobileShareInfo oShareInfo = resolveRequestPath();
			final String lsPass = request.getParameter("pwd");
			// Check pass against a sample encrypted file

			final File oFolder = oShareInfo.file;
			final File oSampleFile = GenericUtils.findFirstFile(oFolder);
			final FileEncryptor oCipher = new FileEncryptor(null);
			final long lErrorCode = oCipher.checkFile(oSampleFile, lsPass
					.hashCode());
			if (lErrorCode == -1) {
				// File can't be found
				showMessage("File not found.");
			} else if (lErrorCode == -2) {
				// File not encrypted
				showMessage("Some of the files are not encrypted. "
						+ "Unable to apply password.");
			} else if (lErrorCode == -3) {
				// Incorrect password
				request.setAttribute("errorMessage",
						"Incorrect password. Please try again...");
				dispatchToJsp("ipEncPass.jsp");
			} else if (lErrorCode == -4) {
				// Unknown error
				showMessage("An unknown error occurred. See logs for details.");
			} else {
				// The password is stored as entered; decryptToTemp later uses it both as text and
				// as its hashCode.
				request.getSession().setAttribute(
						ENC_PASS_SESSION_ATTR + oShareInfo.shareName, lsPass);
				showFileOrFolder(oUser);
			}
		} else if (lsTransactionType != null
				&& lsTransactionType.equals("vas")
				&& worker.getAccessLevel() == 2) {
			final Activity oActivity = new Activity();
			final ActivityBean oActivityBean = oActivity.getActivityBean(true);
			request.setAttribute("activityBean", oActivityBean);
			dispatchToJsp("ipActiveSessions.jsp");
		} else if (lsTransactionType != null
				&& lsTransactionType.equals("slq")
				&& worker.getAccessLevel() == 2) {
			request.setAttribute("logRecipient", AppConfig.getInstance()
					.getStringValue("adminEmail"));
			dispatchToJsp("ipSubmitLogs.jsp");
		} else if (lsTransactionType != null
				&& lsTransactionType.equals("vpr")
				&& worker.getAccessLevel() == 2) {
			// A missing id shows a message and an unknown client shows an error page; otherwise
			// the client's ping data is shown as a detail bean.
			final String lsClientId = request.getParameter("id");
			if (lsClientId == null) {
				showMessage("Unknown client key");
				return true;
			}
			final ClientPingData oData = ClientPingManager.getInstance()
			.getClient(lsClientId);
			if (oData == null) {
				displayError("Error", "Unable to fetch details about this "
						+ "client. Ensure client is running");
				return true;
			}
			request.setAttribute("details", oData.toDetailBean());
			dispatchToJsp("ipActiveProfiles.jsp");
		} else if (lsTransactionType != null
				&& lsTransactionType.equals("sln")
				&& worker.getAccessLevel() == 2) {
			// Only a client whose return code is currently 1 is switched to 3 with the recipient
			// as payload; in every case the admin home follows.
			final String lsRecipient = request.getParameter("logRecipient");
			final String lsClientId = request.getParameter("id");
			final ClientPingData oData = ClientPingManager.getInstance()
			.getClient(lsClientId);
			if (oData != null && oData.getReturnCode() == 1) {
				oData.setReturnCode(3);
				oData.setPayload(lsRecipient);
			}
			showAdminHome();
		} else if (lsTransactionType != null
				&& lsTransactionType.equals("frp")
				&& worker.getAccessLevel() == 2) {
			// Same rule as above, but with code 2 and the profile name as payload.
			final String lsClientId = request.getParameter("id");
			final String lsProfileName = request.getParameter("profileName");
			final ClientPingData oData = ClientPingManager.getInstance()
			.getClient(lsClientId);
			if (oData != null && oData.getReturnCode() == 1) {
				oData.setReturnCode(2);
				oData.setPayload(lsProfileName);
			}
			showAdminHome();
		} else if (lsTransactionType != null
				&& lsTransactionType.equals("jt")
				&& worker.getAccessLevel() == 2) {
			// jn must parse as an int; a missing or non-numeric value throws NumberFormatException
			// before anything is cancelled.
			final String lsJobNumber = request.getParameter("jn");
			final int iJobNumber = Integer.parseInt(lsJobNumber);
			final JobRegistry oJobRegistry = JobRegistry.getInstance();
			oJobRegistry.cancel(iJobNumber);
			showAdminHome();
		} else if (lsTransactionType != null
				&& lsTransactionType.equals("upc")
				&& worker.getAccessLevel() == 2) {
			showUpcomingOrMissed(true);
		} else if (lsTransactionType != null
				&& lsTransactionType.equals("mis")
				&& worker.getAccessLevel() == 2) {
			showUpcomingOrMissed(false);
		} else {
			// Unmatched st values end here: access level 2 gets the admin home, everyone else the
			// mounting points.
			if (worker.getAccessLevel() == 2) {
				showAdminHome();
			} else {
				showMountingPoints(oUser);
			}
		}

		return true;
	}

	/**
	 * Each view links to the other one on the left: upcoming links "Missed" to st=mis, and missed
	 * links "Upcoming" to st=upc. Records come from the registry's sorted groups.
	 */
	private void showUpcomingOrMissed(final boolean i_bShowUpcoming) {
		final UpcomingBackupRegistry oUpcomingBackupRegistry = UpcomingBackupRegistry
		.getInstance();
		final BackupRecordGroups oBackupRecordGroups = oUpcomingBackupRegistry
		.getSortedRecords();
		if (i_bShowUpcoming) {
			request.setAttribute("leftLink", "app?operation=mdh&st=mis");
			request.setAttribute("leftLinkLabel", "Missed");
			request.setAttribute("records", oBackupRecordGroups
					.getUpcomingRecords());
		} else {
			request.setAttribute("leftLink", "app?operation=mdh&st=upc");
			request.setAttribute("leftLinkLabel", "Upcoming");
			request.setAttribute("records", oBackupRecordGroups
					.getExpiredRecords());
		}
		dispatchToJsp("ipUpcomingMissed.jsp");
	}

	/**
	 * Shows a fresh activity bean and the clients listed by the ping manager.
	 */
	private void showAdminHome() {
		final Activity oActivity = new Activity();
		final ActivityBean oActivityBean = oActivity.getActivityBean(true);
		request.setAttribute("activityBean", oActivityBean);
		request.setAttribute("activeClients", ClientPingManager.getInstance()
				.listClients());
		dispatchToJsp("ipAdminHome.jsp");
	}

	/**
	 * At a share root Back returns to the handler's start page. A filePath ending in '$' is used
	 * as it stands, and any other filePath opens its parent re-encoded. E.g. with '/' separators
	 * "docs$/a/b.txt" links to the encoded "docs$/a".
	 */
	private void setBackLink(final MobileShareInfo i_HShareInfo) {
		String lsLeftLink;
		if (i_HShareInfo.label.trim().length() == 0) {
			lsLeftLink = "app?operation=mdh";
		} else {
			lsLeftLink = "app?operation=mdh&st=dff&fn="
				+ (i_HShareInfo.filePath == null ? ""
						: i_HShareInfo.filePath.endsWith("$") ? i_HShareInfo.filePath
								: encodePath(new File(i_HShareInfo.filePath)
								.getParentFile().getPath()));
		}
		request.setAttribute("leftLink", lsLeftLink);
		request.setAttribute("leftLinkLabel", "Back");
	}

	/**
	 * Checks the password's hashCode against the file first. Codes -1 to -4 lead to a 404, a
	 * not-encrypted message, the password page again, or an unexpected-error message, and each
	 * returns null. Otherwise the file is decrypted into temp/<sessionId>_<name>, relative to the
	 * working directory.
	 */
	private File decryptToTemp(final MobileShareInfo i_HShareInfo,
			final String i_sPassword) {
		final File oFileInLink = i_HShareInfo.file;
		final File oTempFile = new File("temp", new StringBuilder(request
				.getSession().getId()).append("_").append(oFileInLink.getName())
				.toString());
		if (!oTempFile.getParentFile().exists()) {
			oTempFile.getParentFile().mkdirs();
		}
		final FileEncryptor oCipher = new FileEncryptor(null);
		try {
			final long lErrorCode = oCipher.checkFile(oFileInLink,
					i_sPassword.hashCode());
			if (lErrorCode == -1) {
				// File can't be found
				send404();
				return null;
			} else if (lErrorCode == -2) {
				// File not encrypted
				showMessage("Selected file is either not encrypted"
						+ " or is corrupted.");
				return null;
			} else if (lErrorCode == -3) {
				// Incorrect password
				request.setAttribute("errorMessage",
						"Incorrect password. Please try again...");
				dispatchToJsp("ipEncPass.jsp");
				return null;
			} else if (lErrorCode == -4) {
				// Unknown error
				showMessage("An unexpected error occurred.");
				return null;
			}
			// Decryption uses the password text itself. An IOException or VelroniaException shows
			// its message and yields null.
			oCipher.process(oFileInLink, oTempFile, i_sPassword, false);
		} catch (final IOException io) {
			showMessage("Unable to decrypt file. " + io.getMessage());
			return null;
		} catch (final VelroniaException e) {
			showMessage("Unable to decrypt file. " + e.getMessage());
			return null;
		}
		return oTempFile;
	}
}
