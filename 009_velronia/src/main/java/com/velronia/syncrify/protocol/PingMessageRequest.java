/*
 * Handles the ping with operation code 33, which carries a status text. readPayload reads the
 * message string, and process stores it as the job's last status, touches the job in JobRegistry
 * and replies "OK". If the registry returns no job, the client gets error code 2 instead. The text
 * is then logged at error level along with the job number.
 */
package com.velronia.syncrify.protocol;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.cache.JobDataHolder;
import com.velronia.syncrify.cache.JobRegistry;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;

/**
 * Ping from the client that carries a status message for its job. The
 * message is stored on the job and the job is marked active.
 */

public final class PingMessageRequest extends ProtocolMessage {

    /**
     * Status text from the client; it stays null until readPayload runs.
     */
    private String message;

    public PingMessageRequest(int jobNumber, long id) {
        this.jobNumber = jobNumber;
        this.syncToken = id;
    }

	@Override
	protected final String getExtraInfo() {
		return "";
	}

	@Override
	public final int getOperationCode() {
		return 33;
	}

	/**
	 * No status is written for this message.
	 */
	@Override
	public final void writeStatus(OutputStream outputStream, int status, String message) {
	}

	@Override
	public final void process(HttpServletRequest request, InputStream inputStream, OutputStream outputStream) throws IOException {
		// Only a job the registry still returns gets the status and the touch; otherwise the job
		// is left unchanged.
		JobDataHolder jOb = JobRegistry.getInstance().getJobIfNotExpired(jobNumber);
        if (jOb != null) {
            jOb.setLastStatus(this.message);
            JobRegistry.getInstance().touchJob(jobNumber);
            StringResponse response = new StringResponse(jobNumber, syncToken);
            response.setMessage("OK");
            response.send(outputStream);
            LoggingFW.log(LoggingFW.DEBUG, this, "Ping with message received from the client.");
        } else {
            ErrorResponse response = new ErrorResponse(jobNumber, syncToken);
            response.setCodeAndMessage(2, "Job not found");
            response.send(outputStream);
            LoggingFW.log(LoggingFW.ERROR, this, "A ping with status received but job not found. JobNumber: "
                    + this.jobNumber + ", message: " + this.message);
        }
	}
	
	@Override
	protected final void setPayload(String payload) {
	}
    
    // ---------------------------------------------------------------------
    //
    // BINARY STUFF
    //
    // ---------------------------------------------------------------------
    
    @Override
    protected final void readPayload(InputStream inputStream) throws VelroniaException, IOException {
        // The same readString limit of 1024 * 1024 that MetaSaveRequest uses for its strings.
        this.message = readString(inputStream, 1024 * 1024);
    }
    
    @Override
    protected final void writePayload(OutputStream outputStream) throws IOException {
        // Mirrors readPayload: the single string is the whole payload.
        writeString(outputStream, this.message);
    }

}
