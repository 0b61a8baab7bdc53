package com.velronia.commons.util.logging;

/**
 * One performance record: where an operation entered and exited, when, on which thread and for
 * which client address. PerfViewerAppender builds it from a logged line and hands it to a
 * PerformanceViewer; PerformanceLayout writes it with format().
 */
public class PerformanceInfo {

	private final int type;
	private final long value;
	private String enterClassName;
	private String enterMessage;
	private String exitClassName;
	private String exitMessage;
	private String sourceIP;
	private String threadName;
	private long enterTime;
	private long exitTime;

	public PerformanceInfo(int type, long value) {
		this.type = type;
		this.value = value;
	}

	/**
	 * The fields in the order PerfViewerAppender reads them back: source address, enter and exit
	 * time, elapsed time, thread, the two numbers, class name and message.
	 */
	public String format() {
		return sourceIP + ", " + enterTime + ", " + exitTime + ", " + (exitTime - enterTime) + ", " + threadName + ", "
				+ type + ", " + value + ", " + exitClassName + ", " + enterClassName + ", " + enterMessage;
	}

	public void setEnterClassName(String enterClassName) { this.enterClassName = enterClassName; }
	public void setEnterMessage(String enterMessage) { this.enterMessage = enterMessage; }
	public void setExitClassName(String exitClassName) { this.exitClassName = exitClassName; }
	public void setExitMessage(String exitMessage) { this.exitMessage = exitMessage; }
	public void setSourceIP(String sourceIP) { this.sourceIP = sourceIP; }
	public void setThreadName(String threadName) { this.threadName = threadName; }
	public void setEnterTime(long enterTime) { this.enterTime = enterTime; }
	public void setExitTime(long exitTime) { this.exitTime = exitTime; }
}
