/*
 * Receives one chunk of a file upload (operation code 8) and appends it to the active file's chunk
 * file. readPayload reads five integers, finds the job's active file and copies the chunk body
 * through a temporary file, unzipping it when zippedSize is positive. It then records whether the
 * whole chunk arrived. process uses those flags to reply, so readPayload must run first on the
 * same instance. After a complete last chunk, process hands over to the message type named by
 * protocolNumber through writeStatus. Otherwise it asks that type's isSupported and answers with
 * an error or a success string.
 */
package com.velronia.syncrify.protocol;

import com.velronia.archive.ZipArchiver;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.TempFileManager;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.cache.FileSyncState;
import com.velronia.syncrify.cache.JobDataHolder;
import com.velronia.syncrify.cache.JobRegistry;
import com.velronia.syncrify.cache.NotificationState;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;

public final class PartialDataRequest extends ProtocolMessage {

    /**
     * Operation code of the message whose data arrives in chunks; it selects the chunk file and
     * the type createMessage builds in process.
     */
    private int protocolNumber;

    private int totalChunks;

    /**
     * The transfer is complete when a chunk numbered equal to totalChunks arrives whole.
     */
    private int currentChunk;

    /**
     * Expected byte count after any unzipping; the chunk counts only if the bytes written equal
     * this.
     */
    private int chunkSize;

    private boolean allChunksDone = false;

    private boolean chunkSucceeded = false;

    /**
     * Byte count of the zipped body on the stream; zero or less means the body is uncompressed and
     * chunkSize bytes are read instead.
     */
    private int zippedSize;

    private boolean noActiveFile = false;

    /**
     * Set by setPayload and reported by getExtraInfo.
     */
    private String threadName;

    /**
     * 5 * 1024 * 1024 = 5,242,880 bytes; calculateChunks divides by this value.
     */
    public static int maxChunkSize = 5 * 1024 * 1024;

    public PartialDataRequest(int _jobNumber, long _id) {
        super(_jobNumber, _id);
    }

    /**
     * Returns the number of chunks needed to send the given length.
     * @param _length
     * @return the number of chunks
     */
    public static int calculateChunks(long _length) {
        // Rounds up: 12,000,000 leaves remainder 1,514,240 after two full chunks, so 3; exactly
        // 10,485,760 gives 2; a length of 0 gives 0.
        return (_length % maxChunkSize == 0) ? (int) (_length / maxChunkSize) : (int) (_length / maxChunkSize) + 1;
    }

    @Override
    protected final String getExtraInfo() {
        // At notification state 2 or higher the current thread's name is reported; otherwise the
        // name from setPayload, or an empty string if none was set.
        return NotificationState.getInstance().getState() >= 2 ? Thread.currentThread().getName()
                : threadName == null ? "" : threadName;
    }

    @Override
    public final int getOperationCode() {
        return 8;
    }

    @Override
    public final void writeStatus(OutputStream outputStream, int i, String mode) {
        // This type never serves as the target of a chunk handover, so writeStatus is not expected
        // to be called on it.
        throw new RuntimeException("This class does not expect partial data");
    }

    @Override
    public final void process(HttpServletRequest request, InputStream inputStream, OutputStream outputStream) throws IOException {
        boolean success = true;

        // The last chunk arrived intact: the target type gets the chunk number and field 0
        // (default "T0") and writes its reply to the output stream, so no response is sent here.
        if (allChunksDone) {

            LoggingFW.perf(1, this, "Calling partial data handler for " + protocolNumber);
            ProtocolMessage.createMessage(protocolNumber, syncToken, jobNumber).writeStatus(outputStream, currentChunk,
                    getFieldOrDefault(0, "T0"));
            LoggingFW.perf(0, this, "Calling partial data handler for " + protocolNumber);

            return;

        }

        if (chunkSucceeded) {

            LoggingFW.perf(1, this, "Calling partial data handler for " + protocolNumber);
            // The target type decides whether the stored chunk is acceptable; a false result leads
            // to error code 2 below.
            success = ProtocolMessage.createMessage(protocolNumber, syncToken, jobNumber).isSupported(currentChunk, getFieldOrDefault(0, "T0"));
            LoggingFW.perf(0, this, "Calling partial data handler for " + protocolNumber);

        } else {

            // Logged only when an active file was found, since a missing file gets its own reply
            // below.
            if (!chunkSucceeded && !noActiveFile) {
                LoggingFW.log(LoggingFW.INFO, this, "Weird! Chunk did not complete successfully, probably due to network error. ");
            }
        }

        // Checked before success so a terminated job is reported as code 3 rather than as a
        // network error.
        if (noActiveFile) {
            ErrorResponse response = new ErrorResponse(jobNumber, syncToken);
            response.setCodeAndMessage(3, "Job has been terminated by the server.");
            response.send(outputStream);
            return;
        }

        if (!success) {
            ErrorResponse response = new ErrorResponse(jobNumber, syncToken);
            response.setCodeAndMessage(2, "Unable to send entire chunk to server, most likely due to network error.");
            response.send(outputStream);
            return;
        }

        StringResponse strResp = new StringResponse(jobNumber, syncToken);
        strResp.setMessage("Successfully copied chunk number " + currentChunk);
        strResp.send(outputStream);
    }

    @Override
    protected final void setPayload(String payload) {
        threadName = payload;
    }

    @Override
    protected final void readPayload(InputStream inputStream) throws VelroniaException, IOException {

        // Read in the same order writePayload writes them.
        protocolNumber = readInt(inputStream);
        totalChunks = readInt(inputStream);
        currentChunk = readInt(inputStream);
        chunkSize = readInt(inputStream);
        zippedSize = readInt(inputStream);

        // Cleared so only the lookup below decides this flag.
        noActiveFile = false;

        // Locate the file for which this data is being sent
        FileSyncState activeFile;
        try {
            // A runtime failure in the lookup is logged with the protocol and job number and
            // rethrown unchanged.
            activeFile = JobRegistry.getInstance().getActiveFile(jobNumber, getFieldOrDefault(0, "T0"), syncToken, true);
        } catch (RuntimeException e) {
            LoggingFW.log(LoggingFW.ERROR, this, "Actual protocol number: " + protocolNumber + ", Job number: " + jobNumber);
            throw e;
        }

        long startTime = System.currentTimeMillis();

        if (activeFile != null) {

            // If the job has a bandwidth limit set, use it to regulate the speed
            JobDataHolder jdh = JobRegistry.getInstance().getJobIfNotExpired(jobNumber);
            int kbps = 0;
            // kbps stays 0 when the job is not returned or has no limit, and copyStream receives
            // it as its rate argument.
            if (jdh != null && jdh.getRequiredBandwidthInKBPS() > 0) {
                kbps = jdh.getRequiredBandwidthInKBPS();
                LoggingFW.log(LoggingFW.DEBUG, "PartialData", "Required KBPS = " + kbps + ", chunk size: " + this.chunkSize);
            }

            activeFile.ensureParentDir();

            checkDiskSpace(activeFile.getFile(), true);

            // Opened in append mode, so each chunk lands after the bytes of earlier chunks in the
            // same file.
            FileOutputStream chunkOutputStream = new FileOutputStream(activeFile.chunkFile(syncToken, protocolNumber), true);
            long fileSize = 0;
            BufferedOutputStream bufferedChunkOut = new BufferedOutputStream(chunkOutputStream);
            boolean exceptionRaised = false;
            try {

            if (zippedSize > 0) {

                // The chunk arrives zipped
                File zipFile = TempFileManager.getInstance().createTempFile("syncr");
                FileOutputStream zipFileStream = new FileOutputStream(zipFile);
                BufferedOutputStream bufferedZippedFileOut = new BufferedOutputStream(zipFileStream);

                try {
                    // A failed zipped read is only logged; it surfaces later as an extraction
                    // failure or as an unzipped size that differs from chunkSize.
                    copyStream(inputStream, bufferedZippedFileOut, zippedSize, kbps);
                } catch (Exception e) {
                    LoggingFW.log(LoggingFW.WARN, this,
                            "Unable to read entire zipped data from client. " + e.getMessage() + ", processing: " + activeFile.getFile());
                }

                bufferedZippedFileOut.close();
                zipFileStream.close();

                File unzipFile = TempFileManager.getInstance().createTempFile("syncru");
                FileInputStream fis = new FileInputStream(zipFile);
                BufferedInputStream binp = new BufferedInputStream(fis);

                FileOutputStream fos = new FileOutputStream(unzipFile);
                BufferedOutputStream bos = new BufferedOutputStream(fos);

                try {
                    // Only the entry named PDChunk.dat is extracted; a failure skips the append
                    // below.
                    ZipArchiver.extractEntry(binp, bos, "PDChunk.dat");
                } catch (VelroniaException e) {
                    LoggingFW.log(LoggingFW.WARN, this, "Unable to extract zipped data. " + e.getMessage() + ", processing: " + activeFile.getFile());
                    exceptionRaised = true;
                }

                bos.close();
                fos.close();
                binp.close();
                fis.close();

                if (!exceptionRaised) {
                    // Append the unzipped data to the chunk file
                    GenericUtils.copyFileToStream(unzipFile, bufferedChunkOut);
                    // The unzipped length, not zippedSize, is what gets compared with chunkSize.
                    fileSize = unzipFile.length();

                }

                // Delete temporary files
                if (!zipFile.delete()) {
                    LoggingFW.log(LoggingFW.WARN, this, "Unable to delete temporary file. " + zipFile.getName());
                }

                if (!unzipFile.delete()) {
                    LoggingFW.log(LoggingFW.WARN, this, "Unable to delete temporary file. " + unzipFile.getName());
                }
            } else {

                // The chunk arrives uncompressed
                File tmpFile = TempFileManager.getInstance().createTempFile("syncr");

                try {
                    FileOutputStream tmpChunk = new FileOutputStream(tmpFile);
                    BufferedOutputStream bufferedChunkTemp = new BufferedOutputStream(tmpChunk);

                    // The body is staged in a temporary file first, so a read failure throws
                    // before anything is appended to the chunk file.
                    fileSize += copyStream(inputStream, bufferedChunkTemp, chunkSize, kbps);

                    bufferedChunkTemp.close();
                    tmpChunk.close();

                    GenericUtils.copyFileToStream(tmpFile, bufferedChunkOut);

                } catch (Exception e) {
                    LoggingFW.log(LoggingFW.WARN, this,
                            "Unable to read entire data from client. " + e.getMessage() + ", processing: " + activeFile.getFile());
                    exceptionRaised = true;
                } finally {
                    // Deleted on both success and failure.
                    tmpFile.delete();
                }
            }

            } finally {
            // The chunk file streams close even when an exception escapes the copy.
            bufferedChunkOut.close();
            chunkOutputStream.close();
            }

            // For protocol 4 the chunk file's modification time is reset
            if (protocolNumber == 4) {
                File f = activeFile.chunkFile(syncToken, protocolNumber);
                f.setLastModified(0);
            }

            if (exceptionRaised) {
                // Raised with code 4 only after the chunk file is closed and its timestamp is
                // handled.
                throw new VelroniaException("Unable to get entire client data, most likely due to a network problem.",
                        4);
            }

            chunkSucceeded = false;
            // Example: chunkSize 5,242,880 with only 5,000,000 bytes read leaves chunkSucceeded
            // false, so process skips the isSupported call.
            if (fileSize != chunkSize) {

                LoggingFW.log(LoggingFW.WARN, this, "Unable to fetch the entire chunk from the client.");

            } else {

                // Only a complete final chunk sets allChunksDone, which makes process hand over
                // instead of replying itself.
                if (currentChunk == totalChunks) {
                    allChunksDone = true;
                }

                chunkSucceeded = true;
            }

        } else {

            LoggingFW.log(LoggingFW.WARN, this, "Unable to find an activeFile for syncToken " + syncToken + ", jobNumber: " + jobNumber + ", TotalChunks: "
                    + totalChunks + ", currentChunk: " + currentChunk + ", protocolNumber: " + protocolNumber);
            // process answers this case with error code 3.
            noActiveFile = true;
        }
        LoggingFW.log(LoggingFW.DEBUG, "PartialData",
                "Processed one chunk in " + GenericUtils.formatDuration(System.currentTimeMillis() - startTime) + " Actual protocol #: " + protocolNumber
                        + ", chunk " + currentChunk + " of " + totalChunks);
    }

    @Override
    protected final void writePayload(OutputStream outputStream) throws IOException {
        // Same field order that readPayload reads.
        writeInt(outputStream, protocolNumber);
        writeInt(outputStream, totalChunks);
        writeInt(outputStream, currentChunk);
        writeInt(outputStream, chunkSize);
        writeInt(outputStream, zippedSize);
    }

}
