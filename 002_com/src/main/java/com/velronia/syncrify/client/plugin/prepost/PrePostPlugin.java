/*
 * Runs an external script as a plugin step, either before a backup (a pre-script) or after a
 * restore (a post-script), with the choice and the run direction taken from the shared `settings`
 * object. `readConfig` and `writeConfig` move that object to and from XML through
 * `PrePostXmlSerializer`, and the dialogs in this package edit it in place. `performBackup` and
 * `performRestore` decide whether the script applies, then both go through `runScript` to
 * `executeScript`. That method captures the process output in a `LineCaptureStream`, which it
 * appends to the log file if one is set. While the process runs, a watcher thread posts the latest
 * output line to the progress listener. `getIdentifier` fills an HTML template with the current
 * settings for display.
 */
package com.velronia.syncrify.client.plugin.prepost;

import com.velronia.syncrify.client.prepost.PrePostSettings;
import com.velronia.syncrify.client.prepost.PrePostXmlSerializer;
import com.velronia.syncrify.client.BackupJob;
import com.velronia.syncrify.client.BackupListener;
import com.velronia.syncrify.client.ClientProfile;
import com.velronia.syncrify.client.Messages;
import com.velronia.syncrify.client.plugin.RestorePlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import com.velronia.logging.Logger2;
import app.util.FileUtils2;
import com.velronia.commons.util.ProcessRunner;
import util.Tokenizer;
import app.crypt.LineCaptureStream;

public class PrePostPlugin implements RestorePlugin {

    /**
     * Single settings instance read by every method here; `setSettings` replaces it and
     * `readConfig` fills it in place.
     */
    protected PrePostSettings settings;
    /**
     * Reassigned on each script run and read by the watcher thread, so a run's closing of this
     * stream is what ends that run's watcher loop.
     */
    protected LineCaptureStream output;

    public PrePostPlugin() {
        settings = new PrePostSettings();
    }

    @Override
    public BackupJob buildHolder() {
        return null;
    }

    @Override
    public File resolveDumpFile(String file) {
        return null;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.velronia.syncrify.client.plugin.RestorePlugin#getFileFilter()
     */
    @Override
    public FilenameFilter getFileFilter() {
        return null;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.velronia.syncrify.client.plugin.RestorePlugin#getFolder()
     */
    @Override
    public File getFolder() {
        return null;
    }

    @Override
    public String getSubPath() {
        return settings.getFriendlyName();
    }

    public final PrePostSettings getSettings() {
        return settings;
    }

    @Override
    public int getSortOrder() {
        return 2;
    }

    @Override
    public String getDisplayName() {
        return "PrePost";
    }

    /*
     * (non-Javadoc)
     *
     * @see com.velronia.syncrify.client.plugin.RestorePlugin#getDescription()
     */
    @Override
    public String getDescription() {
        return null;
    }

    /**
     * A script plugin keeps no data of its own, so there is no version to restore from.
     */
    @Override
    public String getVersioningInfo(ClientProfile profile) {
        return null;
    }

    public String getNotes() {
        return "";
    }

    /*
     * (non-Javadoc)
     *
     * @see com.velronia.syncrify.client.plugin.RestorePlugin#isEnabled()
     */
    @Override
    public boolean isEnabled() {
        return settings.isEnabled();
    }

    @Override
    public boolean readConfig(Document doc, Node node) {

        PrePostXmlSerializer serializer = new PrePostXmlSerializer();
        // The serializer writes into the existing settings object rather than returning a new one,
        // and this method reports success whatever the XML holds.
        serializer.readSettings(doc, node, settings);

        return true;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.velronia.syncrify.client.plugin.RestorePlugin#writeConfig(org. w3c.dom.Document, org.w3c.dom.Node)
     */
    @Override
    public boolean writeConfig(Document doc, Node node) {
        PrePostXmlSerializer serializer = new PrePostXmlSerializer();
        serializer.writeSettings(doc, node, settings);
        return true;
    }

    @Override
    public void setActive(boolean active) {
        // Activation maps onto the stored enabled flag, so `isEnabled` reflects the last call
        // here.
        settings.setEnabled(active);
    }

    public final void setSettings(PrePostSettings settings) {
        this.settings = settings;
    }

    @Override
    public boolean performBackup(ClientProfile aProfile, int aDirection, StringBuffer error, BackupListener progressListener, int serversBuildNumber) {
        // Pre-scripts run only when the job direction equals the stored direction exactly; for
        // example, a stored direction of 1 with a job direction of 0 skips the script and returns
        // true.
        if (settings.isPreScript() && aDirection == settings.getDirection()) {
            return runScript(error, progressListener);
        } else {
            Logger2.log(Logger2.DEBUG, "PrePostPlugin", "Skipping plugin setup. Direction: " + aDirection);
            return true;
        }
    }

    protected final boolean runScript(StringBuffer error, BackupListener progressListener) {
        return executeScript(error, progressListener, settings.getScriptPath());
    }

    /**
     * @param script path of the script to run
     */
    protected final boolean executeScript(StringBuffer stderr, final BackupListener progressListener, String script) {
        // An empty or null path fails without spawning anything, leaving the reason in the
        // caller's error buffer.
        boolean result = true;
        if (script == null || script.length() == 0) {
            stderr.append("Script path is either null or empty. Cannot run.");
            result = false;

        } else {

            ProcessRunner spawner = new ProcessRunner();
            String cmd = script;
            // The configured path is tokenized on '|', and the resulting array is what
            // `ProcessRunner` executes.
            Tokenizer tok = new Tokenizer(cmd, "|");
            String[] toRun = tok.tokenize(true);

            try {

                // Create output watcher
                if (settings.getLogPath() != null && settings.getLogPath().length() > 0) {
                    output = new LineCaptureStream(new FileOutputStream(new File(settings.getLogPath()), true));

                } else {
                    output = new LineCaptureStream(null);
                }

                // The hook gets the stream before the process starts, so a subclass sees all of
                // the output.
                attachOutput(output);

                Logger2.log(Logger2.DEBUG, "PrePostPlugin", "About to run: " + cmd);

                Runnable stdWatchTask;

                stdWatchTask = new Runnable() {
                    @Override
                    public final void run() {
                        // Polls every 500 ms and shows only the most recent captured line; the
                        // loop exits only once the stream is closed on the success or the
                        // `IOException` path below.
                        while (!output.isClosed()) {
                            FileUtils2.sleep(500);
                            progressListener.displayStatus(output.getLastLine());
                        }
                    }
                };

                // The watcher is started only with a listener, because its loop calls
                // `displayStatus` on it.
                if (progressListener != null) {
                    new Thread(stdWatchTask).start();
                }

                spawner.enableStdinClose();

                // The same capture stream receives both stdout and stderr.
                int rc = spawner.execute(toRun, output, output, null);

                // The exit code is only logged; a nonzero code still leaves `result` true, since
                // only an `IOException` makes the run fail.
                Logger2.log(Logger2.INFO, this, "Exit code for: " + cmd + " is " + rc); // Log return code

                if (output != null) {
                    output.close();
                }

            } catch (IOException e) {
                result = false;
                if (output != null) {
                    try {
                        output.close();
                    } catch (Exception closeError) {
                        Logger2.log(Logger2.ERROR, this, "Unable to close script output. " + closeError.getMessage());
                    }
                }
                Logger2.log(Logger2.ERROR, this, "Unable to spawn pre-post script. " + e.getMessage());
                stderr.append(e.getMessage());
            }
        }

        return result;
    }

    @Override
    public boolean performRestore(int aDirection, RestorePlugin.ResultStatus results, StringBuffer error, BackupListener progressListener) {
        // Post-scripts run when the direction matches or the stored direction is 1, whatever the
        // job's direction: a stored 1 with a job direction of 2 runs, while a stored 0 with a job
        // direction of 2 skips and returns true.
        if (!settings.isPreScript()) {
            if (aDirection == settings.getDirection() || settings.getDirection() == 1) {
                return runScript(error, progressListener);
            }
        }

        return true;
    }

    /**
     *
     * @return the string representation of this plug-in
     */
    @Override
    public String toString() {
        return settings.getFriendlyName();
    }

    /**
     * stderr and stdout from this plug-in should be redirected to this output stream
     */
    protected void attachOutput(OutputStream output) {
        // Can be customized by an oversing class
    }

    @Override
    public String getIdentifier() {

        // The relative name resolves against this class's package, and a missing resource yields
        // an empty identifier rather than an error.
        InputStream input = getClass().getResourceAsStream("QuickInfoPrePostPlugin.htm");
        if (input == null) {
            Logger2.log(Logger2.ERROR, this, "Unable to read QuickInfoPrePostPlugin.htm from JAR");
            return "";
        }

        String template = FileUtils2.readStream(input);
        Hashtable<String, String> parameters = new Hashtable<String, String>();
        parameters.put("PluginType", getDisplayName());
        parameters.put("lblFriendlyName", Messages.getInstance().getString("LBL_FRIENDLY_NAME"));
        parameters.put("lblScript", Messages.getInstance().getString("LBL_EXECUTABLE_PATH"));
        parameters.put("lblOutput", Messages.getInstance().getString("LBL_LOG_FILE_PATH"));

        parameters.put("txtFriendlyName", getSubPath());
        parameters.put("txtScript", settings.getScriptPath());
        parameters.put("txtOutput", settings.getLogPath());

        // Placeholders in the template are delimited by "##" and replaced from the parameter table
        // built above.
        return FileUtils2.replaceKeywords(template, parameters, "##");
    }

}
