package com.velronia.sradef.handler;

import com.velronia.commons.exception.VelroniaException;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.DiskFileUpload;
import com.velronia.commons.fileupload.UploadTracker;
import com.velronia.commons.util.GenericUtils;
import com.velronia.archive.ZipArchiver;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.servlet.base.AbstractPageHandler;
import com.velronia.sradef.upload.ImageDimensions;
import com.velronia.sradef.util.SiteProfileManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Shows the upload form when no action is given and stores the files for action=save. The type
 * "image" selects image folders, and any other type selects download folders.
 */
public class FileUpload extends AbstractPageHandler {
	
	/**
	 * If the specified file is a zipped file, then unzip it and build <code>imageFileList</code>
	 * list, otherwise do nothing.
	 * @param fileType Type of the upload. See FileUpload.class for possible values
	 * @param fileName Name of the uploaded file. Function should do nothing if it not a .zip file
	 * @param uploadPath Path where the uploaded file is located
	 * @param subDir Sub directory under the upload directory where uploaded file has been saved
	 * @param imageFileList A list that this function fills with the extracted files
	 * @param request used to get the upload path of the current site
	 * @return true if a zipped image file was extracted, false otherwise or if an error occurred
	 */
	protected boolean extractZippedImages (String fileType, String fileName, String uploadPath, String subDir, List imageFileList, HttpServletRequest request) {
		// If file type is image, then unzip the zip file
		if (fileType.equals ("image") && fileName.toLowerCase().endsWith (".zip")) {
			// Each extracted entry is reported as ImageDimensions, and the zip is deleted only
			// after a successful extraction. On failure the zip is kept, and false makes the
			// caller list the zip itself as an ordinary upload.
			try {
				List zippedFileList = new ArrayList(10);
				ZipArchiver.unzip (fileName, uploadPath, null, zippedFileList);
				for (int i = 0; i < zippedFileList.size (); i++) {
					File f = new File ((String) zippedFileList.get(i));
					ImageDimensions d = new ImageDimensions(f.getAbsolutePath());
					new StringBuilder(String.valueOf(getUploadPath(fileType, false, request)))
						.append(subDir)
						.append(f.getName());
					imageFileList.add (d);
				}
				File zipFile = new File (fileName);
				zipFile.delete (); // Remove upload file 
			} catch (VelroniaException e) {
				LoggingFW.log (LoggingFW.ERROR, "com.velronia.sradef.handler.FileUpload", e.getMessage(), e);
				return false;
			}
			return true; // It was a .zip file
		}
		return false; // It was not a zip file
	}
	
	
	/**
	 * Returns upload path for the given file type
	 * @param fileType See FileUpload.class for possible values
	 * @param asAbsolutePath If true, path is returned as absolute, otherwise relative
	 * @param request used to find the current site
	 * @return Upload path for the file type
	 */
	public String getUploadPath (String fileType, boolean asAbsolutePath, HttpServletRequest request) {
		String uploadFolder = new StringBuilder(String.valueOf(StaticConfig.getInstance().getWebRootDir(asAbsolutePath)))
			.append ("/webapps/ROOT/")
			.toString();
		// Site-specific folders are used only in host-based mode, and only for a site that is not
		// an image site.
		boolean useResourceFolder  = StaticConfig.getInstance().isHostBased() &&
			SiteProfileManager.getInstance().isImageSite(request) == false;

		if (useResourceFolder) {
			SiteProfileManager.getInstance().getImagesPath (request);
			String imagesPath = null;
			if (fileType.equals ("image")) {
				imagesPath = SiteProfileManager.getInstance().getImagesPath (request); 
			} else {
				imagesPath = new StringBuilder(String.valueOf(SiteProfileManager.getInstance().getProfilePath (request)))
					.append("dnload/")
					.toString();
			}
			// When the site path is null or empty, files go directly into webapps/ROOT/.
			if (imagesPath != null && imagesPath.length() > 0) {
				uploadFolder = new StringBuilder(uploadFolder)
					.append (imagesPath)
					.toString();
			}
		} else {
			if (fileType.equals ("image")) {
				uploadFolder = new StringBuilder(uploadFolder)
					.append (AppConfig.getInstance().getStringValue("imagePath"))
					.append ("custom/")
					.toString();
			} else {
				uploadFolder = new StringBuilder(uploadFolder)
					.append ("dnload/")
					.toString();
			}
		}

		// The folder is created on every call, even when only the relative form is wanted.
		File f = new File(uploadFolder);
		if (f.exists() == false) {
			f.mkdirs();
		}

		String path = null;
		// The absolute form always ends in the file separator, so callers append a file name
		// directly. The relative forms are URL prefixes.
		if (asAbsolutePath) {
			path = new StringBuilder(f.getAbsolutePath())
				.append (GenericUtils.FILE_SEPARATOR)
				.toString();
		} else {
			if (useResourceFolder) {
				if (fileType.equals ("image")) {
					path = "/resources/";  
				} else {
					path = "/files/"; 
				}
			} else {
				if (fileType.equals ("image")) {
					path = new StringBuilder(String.valueOf(AppConfig.getInstance().getStringValue("imagePath")))
						.append ("custom/")
						.toString(); 
				} else {
					path = "/dnload/"; 
				}
			}
		}
		return path;
	}
	
	/**
	 * 	Returns absolute upload path for a SITE
	 * @param fileType See FileUpload.class for possible values
	 * @param profileName Site Name whose upload path is wanted. Can be null or empty for the default folders
	 * @return Upload path for the file type
	 */
	public String getUploadPathForAnySite (String fileType, String profileName) {
		// Unlike getUploadPath, this ignores the request and host-based mode and never creates the
		// folder. For example, profile "demo" with type image gives
		// <webroot>/webapps/ROOT/profiles/demo/resources/.
		String uploadFolder = new StringBuilder(String.valueOf(StaticConfig.getInstance().getWebRootDir(true)))
			.append ("/webapps/ROOT/")
			.toString();
		boolean useResourceFolder  = profileName != null && profileName.length() > 0;

		if (useResourceFolder) {
			if (fileType.equals ("image")) {
				uploadFolder = new StringBuilder(uploadFolder)
					.append ("profiles/")
					.append (profileName)
					.append ("/resources/")
					.toString();
			} else {
				uploadFolder = new StringBuilder(uploadFolder)
					.append ("profiles/")
					.append (profileName)
					.append ("/dnload/")
					.toString();
			}
		} else {
			if (fileType.equals ("image")) {
				uploadFolder = new StringBuilder(uploadFolder)
					.append (AppConfig.getInstance().getStringValue("imagePath"))
					.append ("custom/")
					.toString();
			} else {
				uploadFolder = new StringBuilder(uploadFolder)
					.append ("dnload/")
					.toString();
			}
		}
		return uploadFolder;
	}
	
	/* (non-Javadoc)
	 * @see com.velronia.sradef.servlet.base.AbstractPageHandler#handle()
	 */
	@Override
	public boolean handle() {
		String fileType = request.getParameter ("ft");
		String action = request.getParameter("action");
		String uploadSubFolder = request.getParameter ("subdir");
		if (fileType == null) fileType = "dnload"; // this prevent fileType variable from being null
		if (uploadSubFolder == null) uploadSubFolder = ""; // uploadSubFolder is a sub-folder under fileType and can be empty
		
		// With no action the form is shown. Any action other than "save" returns false without
		// producing output.
		if (action == null) {
			// 	First time upload page
			String infoMsg = null;
			request.setAttribute ("ft", fileType);
			if (fileType.equals ("dnload")) {
				infoMsg = "This page is used to upload binary files from your machine to the server. Click the <b>Browse</b> button to select a file. " +
						"Finally, click the <b>Upload</b> button to upload.";
			} else if (fileType.equals ("image")) {
				infoMsg = "This page is used to upload images from your machine to the server. You can upload .GIF, .JPG and .PNG files. To upload multiple " +
						"files, create a zipped archive containing all images and upload that zipped file." +
						"<br><br>" +
						"Click the <b>Browse</b> button to select a file. " +
						"Finally, click the <b>Upload</b> button to upload.";
			}
			request.setAttribute ("infoMsg", infoMsg);
			request.setAttribute ("subdir", uploadSubFolder);
			dispatchToJsp ("FileUpload.jsp");
			return true;
		} else if (action.equals ("save") ) {
			uploadFiles (fileType);
			// call to uploadFiles() will forward the request to the JSP
		}
		
		// Also reached after save. uploadFiles has already dispatched a page by then.
		return false;
	}
	
	protected void uploadFiles (String fileType) {
		String subFolder = request.getParameter("subdir");
		List imageFileList;
		
		// The three-argument form returns null for a subdir containing a ".." segment, which shows
		// the error page here.
		imageFileList = uploadFiles(request, fileType, subFolder);
		
		if (imageFileList == null) {
			displayError ("Error", "Unable to upload one or more files");
			return;
		}

		request.setAttribute ("uploadedFiles", imageFileList);
		request.setAttribute ("ft", fileType);
		request.setAttribute ("infoMessage", "<h1>File upload status</h1>" +
				"Following files where successfully updated"
				);
		dispatchToJsp ("UploadedFileStatus.jsp");
	}
	
	/**
	 * Upload files. Returns null if the request could not be parsed
	 * @param request
	 * @param fileType
	 * @param primaryUploadFolder Location of the uploaded folder. This must be absolute path
	 * @param subFolder
	 * @return List A list of uploaded files. Each object in this list is an instance of ImageDimensions
	 */
	public List uploadFiles (HttpServletRequest request, String fileType, String primaryUploadFolder, String subFolder) {
		return uploadFiles (request, fileType, primaryUploadFolder, subFolder, null);
	}

	/**
	 * Upload files. Returns null if the request could not be parsed
	 * @param request
	 * @param fileType
	 * @param primaryUploadFolder Location of the uploaded folder. This must be absolute path
	 * @param subFolder
	 * @param formFieldList If not null, receives the form fields as field name to value
	 * @return List A list of uploaded files. Each object in this list is an instance of ImageDimensions
	 */
	public List uploadFiles (HttpServletRequest request, String fileType, String primaryUploadFolder, String subFolder, Map formFieldList) {
		File f = null;
		List uploadedImageFileList = null;

		// Make sure that the uploadSubfolder is not null
		if (subFolder == null) subFolder = "";
		// For example, subFolder "pics" becomes "pics/", and the folder becomes
		// primaryUploadFolder + "pics/". The primary folder must therefore end in a separator.
		if (subFolder.length() > 0) {
			String paramValue1 = new StringBuilder(String.valueOf(subFolder))
				.append ("/")
				.toString();
			String paramValue2 = new StringBuilder(String.valueOf(primaryUploadFolder))
				.append (subFolder)
				.append ("/")
				.toString();
			subFolder = paramValue1;
			primaryUploadFolder = paramValue2;
		}

		f = new File(primaryUploadFolder);
		// mkdir creates only the last level, so the parent folder must already exist.
		if (f.exists() == false) f.mkdir();

		// Set factory constraints
		DiskFileUpload mp = new DiskFileUpload();
		// The request may be up to Integer.MAX_VALUE - 1 bytes. Items over 500000 bytes are
		// buffered on disk in the upload folder itself.
		mp.setSizeMax(Integer.MAX_VALUE - 1);
		mp.setSizeThreshold(500000);
		mp.setRepositoryPath(primaryUploadFolder);
		// The header encoding is changed only when the system property is set.
		String prop = System.getProperty ("velronia.http.header.encoding");
		if (prop != null) {
			LoggingFW.log (LoggingFW.DEBUG, "com.velronia.sradef.handler.FileUpload", 
					new StringBuilder("Using custom header encoding: ").append(prop).toString());
			mp.setHeaderEncoding (System.getProperty ("velronia.http.header.encoding"));
		}
		
		List files;
		FileItem fi;
		ImageDimensions d;
		String fileName;
		uploadedImageFileList = new ArrayList(10);
		// Progress is tracked under the session id. The finally block removes it even when parsing
		// fails.
		UploadTracker.getInstance().registerKey(request.getSession().getId());
		try {
			files = mp.parseRequest(request);
			// iterate through items.
			for (int i = 0; i < files.size(); i++) {
				fi = (FileItem) files.get(i);
				if (fi == null) continue;
				// A failure on one item is logged and the loop continues. That item is simply
				// missing from the returned list.
				try {
					// File fields with no content (size 0) are skipped.
					if (fi.isFormField() == false && fi.getSize() > 0) {
						LoggingFW.log(LoggingFW.DEBUG, "com.velronia.sradef.handler.FileUpload", 
								"Uploading " + fi.getName() + ", file size = " + fi.getSize());
						// This is an override point for the target name. Only getName() of the
						// returned file is used below.
						File uf = createUploadFile(primaryUploadFolder, fi.getName(), fileType);
						String lowerName = uf.getName().toLowerCase();
						// Names ending in .jsp or .jspx, in any case, are skipped and logged, and
						// the remaining items are still processed.
						if (lowerName.endsWith(".jsp") || lowerName.endsWith(".jspx")) {
							LoggingFW.log(LoggingFW.ERROR, "com.velronia.sradef.handler.FileUpload", 
									"File type not allowed: " + uf.getName());
							continue;
						}
						fileName = new StringBuilder(primaryUploadFolder)
							.append(uf.getName())
							.toString();
						fi.write (new File(fileName));
						UploadTracker.getInstance().purgeStale(request.getSession().getId(), fi.getName(), true);
						// A non-zip file, or a zip whose extraction failed, is listed as the file
						// itself.
						if (extractZippedImages (fileType, fileName, primaryUploadFolder, subFolder, uploadedImageFileList, request) == false) {
							d = new ImageDimensions(fileName);
							new StringBuilder(String.valueOf(getUploadPath(fileType, false, request)))
								.append(subFolder)
								.append(uf.getName());
							uploadedImageFileList.add (d);
						}
					} else if (fi.isFormField() && formFieldList != null) {
						String value = fi.getString();
						formFieldList.put (fi.getFieldName(), value);
					}
				} catch (Exception e) {
					// There was an error writing to the output stream
					LoggingFW.log (LoggingFW.ERROR, "com.velronia.sradef.handler.FileUpload", 
							"Unable to save uploaded file to temp directory. " + e.getMessage());
				}
			}
		} catch (FileUploadException e) {
			// Only a request that cannot be parsed yields null. Per-item failures still return the
			// list.
			uploadedImageFileList = null; // Remove it to indicate an error
		} finally {
			UploadTracker.getInstance().removeUpload(request.getSession().getId());
		}
		
		return uploadedImageFileList;
	}
	
	/**
	 * Create an image File Object to save the upload
	 * @param primaryUploadFolder
	 * @param originalFileName Name of the file that was uploaded
	 * @param fileType
	 * @return An empty File Object which will be used to save the uploaded file 
	 */
	protected File createUploadFile (String primaryUploadFolder, String originalFileName, String fileType) {
		// By default the client's file name is kept as given.
		return new File (originalFileName);
	}
	
	/**
	 * Upload files into the upload folder of the file type. Returns null if the request could not be parsed
	 * @param request
	 * @param fileType
	 * @param subFolder Sub folder under the upload folder where the files should be uploaded
	 * @return List A list of uploaded files. Each object in this list is an instance of ImageDimensions
	 */
	public List uploadFiles (HttpServletRequest request, String fileType, String subFolder) {
		if (subFolder != null) {
			// Splitting on both slash kinds, any ".." segment rejects the request before anything
			// is parsed or created. "a/../b" is refused, while "a..b" is allowed.
			for (String segment : subFolder.split("[/\\\\]")) {
				if (segment.equals("..")) return null;
			}
		}
		return uploadFiles (request, fileType, 
				getUploadPath (fileType, true, request), subFolder);
	}

}
