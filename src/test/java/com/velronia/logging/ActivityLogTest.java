package com.velronia.logging;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.StringWriter;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.WriterAppender;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ActivityLogTest {

	private final StringWriter out = new StringWriter();
	private WriterAppender appender;

	@Before
	public void setUp() {
		appender = new WriterAppender(new CallerLayout("%p [%c] - %m%n"), out);
		Logger.getRootLogger().addAppender(appender);
	}

	@After
	public void tearDown() {
		Logger.getRootLogger().removeAppender(appender);
		Logger.getLogger("ActivityLogTestTag").setLevel(null);
	}

	@Test
	public void logWritesLevelSourceAndMessageThroughTheLayout() {
		ActivityLog.log(40000, "ActivityLogTestTag", "Unable to contact server");
		ActivityLog.instance.log(30000, this, "second line", new RuntimeException("cause"));

		String text = out.toString();
		assertTrue(text, text.contains("ERROR [ActivityLogTestTag] - Unable to contact server"));
		assertTrue(text, text.contains("WARN [" + ActivityLogTest.class.getName() + "] - second line"));
	}

	@Test
	public void tagIsEnabledOnlyWhenItsLoggerIsSetToDebug() {
		assertFalse(ActivityLog.isEnabled("ActivityLogTestTag"));

		Logger.getLogger("ActivityLogTestTag").setLevel(Level.DEBUG);
		assertTrue(ActivityLog.isDebugFlagSet("ActivityLogTestTag"));

		Logger.getLogger("ActivityLogTestTag").setLevel(Level.INFO);
		assertFalse(ActivityLog.LOG.isEnabled("ActivityLogTestTag"));
	}

	@Test
	public void performanceLayoutMarksPerformanceEvents() {
		Logger logger = Logger.getLogger("ActivityLogTestPerf");
		PerformanceLayout layout = new PerformanceLayout();
		StringWriter perf = new StringWriter();
		WriterAppender perfAppender = new WriterAppender(layout, perf);
		logger.addAppender(perfAppender);
		try {
			logger.info(new PerformanceEvent());
		} finally {
			logger.removeAppender(perfAppender);
		}
		assertTrue(perf.toString(), perf.toString().contains(" - [PERFORMANCE] " + new PerformanceEvent().describe()));
	}
}
