package com.velronia.syncrify.protocol;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.cache.BackupReporter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Carries the client's summary log together with the user ID, profile name
 * and start time of the backup. The server archives the received summary
 * files for the user and profile.
 *
 */
public final class SummaryResponse extends BackupSummaryRequest {
	private String userId;
	private String profileName;
	private long startTime;
	
	public SummaryResponse(int jobHashCode, long syncToken) {
		super(jobHashCode, syncToken);
	}

	
	
	@Override
	public final int getOperationCode() {
		return 26;
	}

	@Override
	protected final void processSummaryFiles(List files) {
		//
		// Archive each summary file received from the client and remove it
		//
		if (files.size() != 1) {
			LoggingFW.log(LoggingFW.WARN, this, 
					"Summary file is not one. Total files: " + files.size());
		}
		
		// Every file is archived and then deleted, even when the count is not one. A count other
		// than one is only logged, and an empty list does nothing.
		for (int i = 0; i < files.size(); i++) {
			File file = new File((String)files.get(i));
			BackupReporter.getInstance().archiveClientLog(file, userId, profileName, 
					(System.currentTimeMillis() - startTime));
			
			file.delete();
		}
	}

	@Override
	protected final void readPayload(InputStream is) throws VelroniaException, IOException {
		
		// The first string is read and discarded. writePayload sends placeholder text in this
		// slot, and the slot must stay so the fields after it line up.
		readString(is, 1024*1024);//  Dummy string for future use
		userId = readString(is, 1024*4);
		profileName = readString(is, 1024*4);
		// The start time is used when archiving, as the current time minus this value.
		startTime = readLong(is);
		// This class's fields come before the superclass payload, in the same order as
		// writePayload.
		super.readPayload(is);
	}

	@Override
	protected final void writePayload (OutputStream os) throws IOException {
		String futureUse = "Furture data";//  Dummy string for future use
		writeString(os, futureUse);
		writeString(os, userId);
		writeString(os, profileName);
		writeLong(os, startTime);
		super.writePayload(os);
	}
}
