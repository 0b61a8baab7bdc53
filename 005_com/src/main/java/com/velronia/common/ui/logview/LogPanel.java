package com.velronia.common.ui.logview;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

/**
 * The panel at the bottom of the main window that shows the client's log messages of level
 * info and above as they are written.
 */
public final class LogPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	/** Lines kept in the panel; older ones are dropped. */
	private static final int MAX_LINES = 500;

	private final JTextArea text = new JTextArea(4, 40);

	public LogPanel() {
		super(new BorderLayout());
		text.setEditable(false);
		JScrollPane scroll = new JScrollPane(text);
		scroll.setPreferredSize(new Dimension(100, 80));
		add(scroll, BorderLayout.CENTER);
		AppenderSkeleton appender = new AppenderSkeleton() {
			protected void append(LoggingEvent event) {
				final String line = event.getLevel() + " - " + event.getRenderedMessage() + "\n";
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						addLine(line);
					}
				});
			}

			public boolean requiresLayout() {
				return false;
			}

			public void close() {
			}
		};
		appender.setThreshold(Level.INFO);
		Logger.getRootLogger().addAppender(appender);
	}

	private void addLine(String line) {
		text.append(line);
		int extra = text.getLineCount() - MAX_LINES;
		if (extra > 0) {
			try {
				text.replaceRange("", 0, text.getLineEndOffset(extra - 1));
			} catch (javax.swing.text.BadLocationException e) {
				text.setText(line);
			}
		}
		text.setCaretPosition(text.getDocument().getLength());
	}
}
