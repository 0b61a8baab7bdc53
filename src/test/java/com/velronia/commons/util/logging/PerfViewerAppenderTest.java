package com.velronia.commons.util.logging;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;

public class PerfViewerAppenderTest {

	@Test
	public void loggedLineReachesTheViewerAsARecord() {
		final List<PerformanceInfo> records = new ArrayList<PerformanceInfo>();
		PerfViewerAppender appender = new PerfViewerAppender(new PerformanceViewer() {
			public void addRecord(PerformanceInfo pi) {
				records.add(pi);
			}
		});
		String line = "10.0.0.5, 1000, 1600, 600, worker-1, 2, 42, com.example.Job, com.example.Job, done";
		appender.append(new LoggingEvent(Logger.class.getName(), Logger.getLogger("perf"), Level.INFO, line, null));

		assertEquals(1, records.size());
		assertEquals(line, records.get(0).format());
	}
}
