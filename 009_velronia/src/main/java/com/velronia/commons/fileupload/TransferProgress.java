package com.velronia.commons.fileupload;

import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.logging.LoggingFW;

/**
 * Keeps track of progress of file transfer
 */
final public class TransferProgress {
private String fieldName;
private String fileName;
private long totalSize; // Total size of the file
private long bytesRead = 0; // So far read
private boolean inProgress = true;
private boolean skipped;
private String errorMessage;
private long startTime = System.currentTimeMillis();

public TransferProgress(boolean skipped) {
	// a new transfer always starts as not skipped
	this.skipped = false;
}
/**
 * Returns approximate remaining time for file upload to be completed.
 * @return remaining time in String format, or a blank String if it is
 *         not possible to calculate.
 */
final public String getRemainingTime() {

	long millis = System.currentTimeMillis() - startTime;

	// Nothing read yet or size unknown gives no rate to project from, and avoids dividing by zero.
	if (bytesRead == 0 || totalSize == 0)
		return "";
	// Example: 2000 ms for 500 of 2000 bytes gives 4 ms per byte, 8000 ms projected, 6000 ms
	// remaining.
	double per_byte = millis / (double) bytesRead;
	double projectedTotalMillis = per_byte * totalSize;
	double approxRemainingMillis = projectedTotalMillis - millis;
	return GenericUtils.formatDuration((long)approxRemainingMillis) + " approx.";
}
/**
 * The average transfer rate.
 * @return The transfer rate, or a blank string it is not calculable.
 */
final public String getTransferRate() {

	long elapsedTotalMillis = System.currentTimeMillis() - startTime;

	// Avoids dividing by zero when called in the same millisecond as construction.
	if (elapsedTotalMillis == 0)
		return "";

	// Multiplying before dividing keeps integer precision: 3000 bytes in 1500 ms gives 2000 per
	// second.
	long per_second = (bytesRead * 1000) / elapsedTotalMillis;
	return GenericUtils.formatFileSize(per_second) + "/second";
}

final public String getElapsedTime() {
	return GenericUtils.formatDuration((System.currentTimeMillis() - startTime));
}
final public String getFileName() { return fileName; }
final public long getTotalSize() { return totalSize; }

/**
 *
 * @return The percentage of the file that has been transferred so far.
 */
final public double getPercentComplete() {
	// A zero total yields 0 rather than NaN or infinity.
	double d = totalSize==0 ? 0d:(double)bytesRead/totalSize * 100d;
	if (totalSize==0)
		LoggingFW.log(LoggingFW.WARN, this, "File size for uploaded file is 0. Cannot compute percentage.");

	return d;
}
final public String getFieldName() { return fieldName; }
final public long getBytesRead() { return bytesRead; }
/**
 * in progress indicates whether the transfer is over or not
 */
final public boolean isInProgress() { return inProgress; }

final public void finish(boolean f) {
	// On success the total becomes the bytes actually read, so the percentage ends at exactly 100.
	if (this.errorMessage == null)
		totalSize = bytesRead;
	else {
		LoggingFW.log(LoggingFW.WARN, this,
				"Error occurred while transfering file. Expected length: "
				+ totalSize + ", transferred: " + bytesRead + ", Error: "
				+ errorMessage);
	}
	// Cleared in both cases, so lookups by field name no longer find this transfer.
	inProgress = false;
}
final public void setErrorMessage(String s) { errorMessage = s; }
final public void setFileName(String s) { fileName = s; }
final public void setTotalSize(long s) { totalSize = s; }
final public void setFieldName(String s) { fieldName = s; }
final public void setBytesRead(long r) { bytesRead = r; }
final public void setSkipped(boolean skipped) { this.skipped = skipped; }
final public boolean isSkipped() { return skipped; }
}
