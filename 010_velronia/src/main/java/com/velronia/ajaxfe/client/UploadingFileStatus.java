/*
 * Serializable snapshot of one upload's progress: file name, approximate size, amount transferred,
 * percentage, elapsed and remaining time, and speed. Every value except percentDone is stored as a
 * ready-made display string. The class only stores values and never derives one from another.
 */
package com.velronia.ajaxfe.client;

import java.io.Serializable;

@SuppressWarnings("serial")

public class UploadingFileStatus implements Serializable {

	private String fileName;
	private String approximateSize;
	private String transferredSoFar;
	/**
	 * The numeric percentage and percentDoneString are set separately, so nothing here keeps them
	 * in step.
	 */
	private double percentDone;
	private String percentDoneString;
	private String timeElapsed;
	private String timeRemaining;
	private String speed;
	
	/**
	 * The getters and setters below only store and return values. No field is validated or
	 * defaulted, so unset strings are null and percentDone is 0.
	 */
	public String getApproximateSize() {
		return approximateSize;
	}
	public String getFileName() {
		return fileName;
	}
	public double getPercentDone() {
		return percentDone;
	}
	public String getPercentDoneString() {
		return percentDoneString;
	}
	public String getSpeed() {
		return speed;
	}
	public String getTimeElapsed() {
		return timeElapsed;
	}
	public String getTimeRemaining() {
		return timeRemaining;
	}
	public String getTransferredSoFar() {
		return transferredSoFar;
	}
	public void setApproximateSize(String approximateSize) {
		this.approximateSize = approximateSize;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	public void setPercentDone(double percentDone) {
		this.percentDone = percentDone;
	}
	public void setPercentDoneString(String percentDoneString) {
		this.percentDoneString = percentDoneString;
	}
	public void setSpeed(String speed) {
		this.speed = speed;
	}
	public void setTimeElapsed(String timeElapsed) {
		this.timeElapsed = timeElapsed;
	}
	public void setTimeRemaining(String timeRemaining) {
		this.timeRemaining = timeRemaining;
	}
	public void setTransferredSoFar(String transferredSoFar) {
		this.transferredSoFar = transferredSoFar;
	}

	
	
	
}
