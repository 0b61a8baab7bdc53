/*
 * Answers a client's poll on a running job: readBody decodes a state code, a compressed flag and a
 * client path, and handle picks a branch by that state. State 10 streams the job's prepared temp
 * list file, state 6 reports whether the job's file is merged, and state 2 streams the checksum
 * file for the chunk matching the thread option; any other state gets status 3. Each of the three
 * branches first checks that the job exists and has not timed out. While the awaited work is not
 * done, the reply is a new instance of this class carrying the same state and the job's client
 * path, so the client can poll again.
 */
package com.velronia.syncrify.transfer;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.core.ActiveFileHolders;
import com.velronia.syncrify.core.ChunkTransfer;
import com.velronia.syncrify.core.Job;
import com.velronia.syncrify.core.ServerState;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;

/**
 * Answers a client's asynchronous poll for a job. Depending on the requested state it sends back the prepared folder
 * list, the merge state or the checksum file once they are ready, or another poll request while work is still in
 * progress.
 */
public final class AsyncPollHandler extends ProtocolMessage {

    /**
     * Poll state code set by readBody or setState; only 10, 6 and 2 have a branch in handle, so
     * the default 0 falls to the unexpected-request reply.
     */
    private int state = 0;

    /**
     * Path echoed back in poll replies; it may arrive empty.
     */
    private String clientPath;
    private boolean compressed;

    public AsyncPollHandler(int jobId, long env) {
        super(jobId, env);
    }

    /**
     * With server mode 2 or higher the name of the thread running this call is sent, otherwise the
     * name stored by setPayload, or an empty string when none was stored.
     */
    @Override
    protected final String getPayload() {
        if (ServerState.getInstance().getMode() >= 2) {
            return Thread.currentThread().getName();
        }
        return threadName == null ? "" : threadName;
    }

    @Override
    public final int getProtocolId() {
        return 16;
    }

    /**
     * Left empty, so nothing is written for partial responses of this message.
     */
    @Override
    public final void writeResponse(OutputStream writer, int jobNumber, String message) {}

    @Override
    public final void handle(HttpServletRequest request, InputStream reader, OutputStream writer) throws IOException {

        // Each state branch repeats the same checks: a missing job gets "Invalid Job ID" and a
        // timed-out job its own message, both with status 3 and timestamp 0.
        if (this.state == 10) {

            Job job = ActiveFileHolders.getInstance().getJob(jobNumber);
            if (job == null) {
                LoggingFW.log(40000, "AsyncPolling", "Unable to find job number: " + jobNumber);
                StatusResponse status = new StatusResponse(jobNumber, 0L);
                status.setStatus(3, "Invalid Job ID");
                status.writeHeader(writer);

            } else if (job.isTimedOut(5)) {
                LoggingFW.log(40000, "AsyncPolling", "Job timed out. Job number: " + jobNumber);
                StatusResponse status = new StatusResponse(jobNumber, 0L);
                status.setStatus(3, "Job timed out. No activity for 2 hours.");
                status.writeHeader(writer);

            } else if (!job.isListReady()) {
                // The list is not ready yet, so a poll message with the same state tells the
                // client to ask again.
                AsyncPollHandler aph = new AsyncPollHandler(jobNumber, 0L);
                aph.setState(this.state);
                aph.setCompressed(false);
                aph.parseFileNumber(job.getClientPath());
                aph.writeHeader(writer);

            } else {

                // Now, open the file and write the contents to client
                String canFile = job.getTempFilePath();
                // Default to a file that does not exist when no path is set
                File canFileObj = new File(canFile == null ? "SomeInvalidFile.data" : canFile);
                // A null temp path was swapped for a fixed file name above, so a job with no list
                // path normally ends here with status 3 instead of passing null to File.
                if (!canFileObj.exists()) {
                    StatusResponse sr = new StatusResponse(jobNumber, 0L);
                    sr.setStatus(3, "Temp file for folder list not found on server");
                    sr.writeHeader(writer);
                    return;
                }
                // The job's path is cleared and the file deleted only after the copy, so each list
                // is sent once; a later state-10 poll for the same job then takes the not-found
                // branch.
                GenericUtils.copyToStream(canFileObj, writer);
                job.setTempFilePath(null);
                canFileObj.delete();

            }
        } else if (this.state == 6) {

            Job job = ActiveFileHolders.getInstance().getJob(jobNumber);
            if (job == null) {
                LoggingFW.log(40000, "AsyncPolling", "Unable to find job number: " + jobNumber);
                StatusResponse response = new StatusResponse(jobNumber, 0L);
                response.setStatus(3, "Invalid Job ID");
                response.writeHeader(writer);

            } else if (job.isTimedOut(5)) {
                LoggingFW.log(40000, "AsyncPolling", "Job timed out. Job number: " + jobNumber);
                StatusResponse response = new StatusResponse(jobNumber, 0L);
                response.setStatus(3, "Job timed out. No activity for 2 hours.");
                response.writeHeader(writer);

            } else {
                // Only states 6 and 2 call touchJob on a valid poll; state 10 does not.
                ActiveFileHolders.getInstance().touchJob(this.jobNumber);
                if (job.isMerged()) {
                    StringResponse resp = new StringResponse(jobNumber, 0L);
                    // The confirmation text names the thread option taken from this message, with
                    // T0 as its default.
                    resp.parseFileNumber("File merged for thread: " + getStringOption(0, "T0"));
                    resp.writeHeader(writer);

                } else {
                    AsyncPollHandler aph = new AsyncPollHandler(jobNumber, 0L);
                    aph.setState(this.state);
                    aph.setCompressed(false);
                    aph.parseFileNumber(job.getClientPath());
                    aph.writeHeader(writer);
                }
            }
        } else if (this.state == 2) {

            Job job = ActiveFileHolders.getInstance().getJob(this.jobNumber);
            if (job == null) {
                LoggingFW.log(40000, "AsyncPolling", "Unable to find job number: " + jobNumber);
                StatusResponse response = new StatusResponse(jobNumber, 0L);
                response.setStatus(3, "Invalid Job ID");
                response.writeHeader(writer);

            } else if (job.isTimedOut(5)) {
                LoggingFW.log(40000, "AsyncPolling", "Job timed out. Job number: " + jobNumber);
                StatusResponse response = new StatusResponse(jobNumber, 0L);
                response.setStatus(3, "Job timed out. No activity for 2 hours.");
                response.writeHeader(writer);

            } else {

                ActiveFileHolders.getInstance().touchJob(this.jobNumber);

                // Now, find out ChunkTransfer Object so we can get the appropriate ChecksumFile
                ChunkTransfer chunk = job.findChunkByThread(getStringOption(0, "T0"));
                // No chunk of the job matches the thread option; this is reported with status 2
                // rather than 3, and with this message's timestamp.
                if (chunk == null) {
                    LoggingFW.log(40000, this, "No active file found for thread: "
                            + getStringOption(0, "T0"));
                    StatusResponse sr = new StatusResponse(jobNumber, this.timestamp);
                    sr.setStatus(2, "Unable to create checksum file on the server.");
                    sr.writeHeader(writer);

                } else {

                    LoggingFW.log(10000, this, chunk.getTargetFile().getName() + " - thread: "
                            + getStringOption(0, "T0"));
                    // A finished chunk gets a poll reply instead of checksum data.
                    if (chunk.isFinished()) {

                        // Send back a status because Get process has ended for this file
                        AsyncPollHandler aph = new AsyncPollHandler(jobNumber, this.timestamp);
                        aph.setState(this.state);
                        aph.setCompressed(false);
                        aph.parseFileNumber(job.getClientPath());
                        aph.writeHeader(writer);

                    } else {

                        // The checksum file is looked up through a FirstSyncRequest built from
                        // this message's job number and timestamp.
                        FirstSyncRequest fsr = new FirstSyncRequest(this.jobNumber, this.timestamp);
                        File checksumFile = fsr.getChecksumFile();
                        if (checksumFile.exists()) {

                            // Now, open the file and write the contents to client
                            LoggingFW
                                    .log(10000, this, "About to write the contents of " + checksumFile.getAbsolutePath()
                                            + " to client.");
                            GenericUtils.copyToStream(checksumFile, writer);
                            // The writer is flushed after the copy and before the file is deleted,
                            // so each checksum file is sent once.
                            writer.flush();
                            checksumFile.delete();

                        } else {
                            LoggingFW.log(40000, this, "Checksum file does not exist. " + checksumFile.getAbsolutePath()
                                    + " threadName: " + getStringOption(0, "T0") + ". File: "
                                    + chunk.getTargetFile().getName());
                            StatusResponse sr = new StatusResponse(jobNumber, this.timestamp);
                            sr.setStatus(2, "Unable to create checksum file on the server.");
                            sr.writeHeader(writer);

                        }
                    }
                }
            }
        } else {

            // Any state other than 10, 6 or 2 lands here.
            LoggingFW.log(40000, "AsyncPolling",
                    "Unexpected protocol number specified while processing asynchronous polling");
            StatusResponse response = new StatusResponse(this.jobNumber, 0L);
            response.setStatus(3, "Unexpected async request");
            response.writeHeader(writer);
        }
    }

    /**
     * Field order is state, the compressed flag as an int where only 1 means true, then the client
     * path; writeBody must keep the same order.
     */
    @Override
    protected final void readBody(InputStream reader) throws VelroniaException, IOException {
        this.state = readInt(reader);
        int compressedFlag = readInt(reader);
        this.compressed = (compressedFlag == 1);

        // There might be a file path or nothing at all
        this.clientPath = readString(reader);

    }

    @Override
    protected final void setPayload(String payload) {
        this.threadName = payload;
    }

    /**
     * Used when building a reply so the client sees the state it polled with.
     */
    public final void setState(int state) {
        this.state = state;
    }

    /**
     * Sets the client path that writeBody sends.
     */
    public final void parseFileNumber(String fileNumber) {
        this.clientPath = fileNumber;
    }

    public final void setCompressed(boolean b) {
        this.compressed = false;
    }

    /** May or may not have a file/directory of the list generated for asynchronous polling */
    @Override
    protected final void writeBody(OutputStream writer) {

        // An empty string is written in place of a null path, so the reader always gets a string;
        // a reply built from a job whose client path is null sends "".
        if (clientPath == null) {
            clientPath = "";
        }
        writeInt(writer, this.state);
        writeInt(writer, compressed ? 1 : 0);
        writeString(writer, clientPath);
    }

    /**
     * Thread name stored by setPayload and returned by getPayload when the server mode is below 2.
     */
    private String threadName;
}
