/*
 * Adapts the generic file-manager server to browse users' stored files without changing them. Each
 * request is tied to the RequestWorker kept in the session under "Worker", and a worker with a
 * user name and non-zero access level counts as logged in. getMountingPoints lists one mounting
 * point per profile folder and per repository-exception key, each id ending in "$", and
 * getAbsolutePathFromMountingPoint strips that character to map the id back to a folder. Cut, copy
 * and delete return null and the client configuration switches off editing, while download,
 * preview, upload URLs and file notes stay configured.
 */
package com.velronia.syncrify.filemanager;

import com.velronia.ajaxfe.client.AFEException;
import com.velronia.ajaxfe.client.ConfigParamHolder;
import com.velronia.ajaxfe.client.MountingPoint;
import com.velronia.ajaxfe.server.DefaultFileManagerServer;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.servlet.base.RequestWorker;
import com.velronia.syncrify.cache.VersionManager2;
import com.velronia.syncrify.cache.RepositoryExceptions;
import com.velronia.syncrify.users.DefaultUserHolder;
import com.velronia.syncrify.users.UserManagerFactory;

import java.io.File;
import java.io.FilenameFilter;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class SyncrifyFileManager
    extends DefaultFileManagerServer
{

    /**
     * Returns null without touching any file; deleteFile does the same.
     */
    @Override
    public final String cutOrCopy( 
        final boolean cutNotCopy, 
        final HttpServletRequest request, 
        final String mountingPoint, 
        final String path, 
        final String[] fileNames) 
    {
        // Disable
        return null;
    }

    @Override
    public final boolean checkForAccess(final HttpServletRequest request, final String path, final boolean operateUponFiles) {
        return super.checkForAccess(request, path, operateUponFiles);
    }

    @Override
    public final void decommission() {
    }

    @Override
    public final String deleteFile(final HttpServletRequest request, final String mountingPoint, final String path, final String[] fileNames) {
        // Disable
        return null;
    }

    /**
     * Gives "OK" only when the session worker passes the same user-name and access-level test that
     * validateSession applies; a null password is rejected before the session is looked at.
     */
    @Override
    public final String downloadPreReqAnswer(final HttpServletRequest request, final String password) {
        if( password == null) {
            return "Invalid password - it cannot be null. Try again";
        }
            
        RequestWorker w = (RequestWorker) request.getSession().getAttribute("Worker");
        if( w != null && w.getUserName() != null && w.getAccessLevel() != 0 ) {
            return "OK";
        }
        return "Invalid password. Please retry";
    }

    /**
     * Resolves each selected name only to log it at debug level; the returned question is the
     * empty string in every case, including a null list.
     */
    @Override
    public final String downloadPreReqQuestion(final HttpServletRequest request, final String mountingPoint, final String path,
        final String[] list) 
    {
        
        if( list == null) {
            LoggingFW.log(LoggingFW.ERROR, this, "File names array is null when asking for download question. ");
            return "";
        }
        
        for( int i=0; i < list.length; i++)  {
            final File f = getAbsolutePathFromMountingPointAndPath(request, mountingPoint, path, list[i]);
            LoggingFW.log(LoggingFW.DEBUG, this, "Will download: "+ f.getAbsolutePath() );   
        }
        return "";
    }

    @Override
    public final File getAbsolutePathFromMountingPoint(final HttpServletRequest request, final String mp) {
        // Without a worker or a known user the result is a relative placeholder path rather than
        // null.
        RequestWorker w = (RequestWorker) request.getSession().getAttribute("Worker");
        if( w == null) {
            return new File("SomeInvalidPathSpecified/");
        }
        String userName = w.getUserName();
        DefaultUserHolder userHolder = UserManagerFactory.getInstance().createUserManager().fetchUserHolder(userName, null);
        
        if( userHolder == null) {
            return new File("SomeInvalidPathSpecified/");
        }

        // Remove the trailing marker character
        String str = mp.substring(0, mp.length() - 1);

        // A repository-exception folder takes priority over the user's own repository.
        File rep = RepositoryExceptions.getInstance().getExceptionFolder(userName, str);
        if( rep != null) {
            return rep;
        }
        
        return new File(userHolder.getFullRepositoryPath(), str);        
    }

    @Override
    public final ConfigParamHolder getConfigParameters(final HttpServletRequest request, final HttpServletResponse response) {
        ConfigParamHolder ch = new ConfigParamHolder();
        
        // Relative URLs; the download and preview forms have the file name appended after fn=.
        ch.setUploadUrl("app?operation=up");
        ch.setDownloadUrl("app?operation=dn&fn=");
        ch.setPreviewUrl("app?operation=dn&preview=true&fn=");
        ch.setProfessional(true);
        
        // Every server-side editing switch is off, matching cutOrCopy and deleteFile returning
        // null.
        ch.setAllowFileDeletion(false);
        ch.setAllowFileRename(false);        
        ch.setAllowNewFolderCreation(false);
        ch.setAllowPublicLinks(false);        
        ch.setAllowRemoteCopy(false);        
        ch.setAllowRemoteCut(false);        
        ch.setAllowRemotePaste(false);
        ch.setAllowRemoteUnzipping(false);
        ch.setAllowRemoteZipping(false);        
        // Turns on the pre-download exchange served by downloadPreReqQuestion and
        // downloadPreReqAnswer.
        ch.setQuestionBeforeDownload(true);
        ch.setAllowFileNote(true);
        
        return ch;
    }

    @Override
    protected final FilenameFilter getFileFilter(final HttpServletRequest request, final String mp, final String path, final File file, final String subPath) {
        // Only subPath is used; the listing is limited by the filter VersionManager2 builds for
        // it.
        return VersionManager2.deletedFileFilter(subPath);
    }

    @Override
    public final String getImagePath(final File file) {
        
        if(LoggingFW.isDebugEnabled("SyncrifyFileManager")  ) {
            LoggingFW.log(LoggingFW.DEBUG, "SyncrifyFileManager", "selected file: "+file.getName());
        }
        if( file.isDirectory() ) {
            return "images/folder.gif";
        }

        // Example: if the extension comes back as "PDF", the lookup is for pdf.png in the icons
        // folder, giving images/icons/pdf.png when that file exists and generic.png otherwise.
        String ext = getFileExtension(file );
        
        // The icon is checked on disk under the web root, but the returned path is relative, for
        // the browser.
        String dir = StaticConfig.getInstance().getWebRootDir(true);
        dir += "/webapps/ROOT/images/icons/";
        File f = new File(dir + ext.toLowerCase()+".png");
        if( f.exists() ) {
            return "images/icons/" + f.getName();
        }
        return "images/icons/generic.png";
    }

    @Override
    public final MountingPoint[] getMountingPoints(final HttpServletRequest request) {
        // The result is null when there is no worker or no user record.
        RequestWorker w = (RequestWorker) request.getSession().getAttribute("Worker");
        if( w == null) {
            return null;
        }
        String userName = w.getUserName(); 
        DefaultUserHolder userHolder = UserManagerFactory.getInstance().createUserManager().fetchUserHolder(userName, null);
        if( userHolder == null) {
            return null;
        }
        List profileFolders = userHolder.getProfileFolders(false);
        List repositories = RepositoryExceptions.getInstance().getExceptionKeys( w.getUserName() );
        // Profile folders fill the array first and exception repositories follow from offset
        // profileFolders.size(); for example 2 folders and 1 key give indexes 0 to 1 and then 2.
        MountingPoint[] mp = new MountingPoint[profileFolders.size() + repositories.size()];
        
        for(int i=0; i < profileFolders.size(); i++) {
            // List elements are cast to File here and to String below; the id is the name plus
            // "$", the form getAbsolutePathFromMountingPoint expects.
            mp[i] = new MountingPoint( ((File)profileFolders.get(i)).getName(), ((File)profileFolders.get(i)).getName() + "$", true, true);
        }

        int idx =  profileFolders.size();
        for(int i=0; i < repositories.size(); i++) { 
            mp[idx++] = new MountingPoint( (String)repositories.get(i), (String)repositories.get(i) + "$", true, true);
        }

        return mp; 
    }

    @Override
    protected final void validateSession(final HttpServletRequest request) {
        try {
            RequestWorker w = (RequestWorker) request.getSession().getAttribute("Worker");
            if( w == null) {
                // Inform the browser that session has already expired
                throw new AFEException("Your session has expired. Please reconnect to the remote machine.", true);
            }        
            
            // The same logged-in test as downloadPreReqAnswer; a missing worker and a failed test
            // give the same message.
            if( w.getUserName() == null || w.getAccessLevel() == 0 ) {
                throw new AFEException("Your session has expired. Please reconnect to the remote machine.", true);
            }
        } catch (AFEException e) {
            // The AFEException leaves this method through sneakyThrow.
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
