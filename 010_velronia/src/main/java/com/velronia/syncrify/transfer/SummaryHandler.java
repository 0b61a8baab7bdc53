/*
 * Receives a client's backup summary with the mount name, user id and start time it belongs to.
 * readBody reads these fields before the summary data read by BackupSummaryRequest, then
 * processSummaryFiles archives each summary file through ReportManager and deletes it.
 */
package com.velronia.syncrify.transfer;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.core.ReportManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public final class SummaryHandler extends BackupSummaryRequest {

	private String mountName;
	private String userId;
	private long startTime;

	public SummaryHandler(int jobNumber, long env) {
		super(jobNumber, env);
	}

	@Override
	public final int getProtocolId() {
		return 26;
	}


	@Override
	protected final void processSummaryFiles(List files) {

		// A count other than one only logs a warning; every listed file is still archived.
		if (files.size() != 1) {
			LoggingFW.log(30000, this, "Summary file is not one. Total files: " + files.size());
		}
		for (int i = 0; i < files.size(); i++) {
			File summaryFile = new File((String)files.get(i));
			// Duration is now minus startTime; a startTime 5000 ms ago gives 5000.
			ReportManager.getInstance().archiveClientBackupLog(summaryFile, mountName, userId, (System.currentTimeMillis() - startTime));
            summaryFile.delete();
		}
	}

	@Override
	protected final void readBody(InputStream reader)  throws VelroniaException, IOException {
		// The leading string is discarded; writeBody fills this slot with fixed text so both stay
		// aligned.
		readString(reader);
		mountName = readString(reader);
		userId = readString(reader);
        startTime = readLong(reader);

		super.readBody(reader);
	}

	
	@Override
	protected final void writeBody(OutputStream writer) {
		writeString(writer, "Furture data");
		writeString(writer, mountName);
		writeString(writer, userId);
        writeLong(writer, startTime);

        super.writeBody(writer);
	}

}
