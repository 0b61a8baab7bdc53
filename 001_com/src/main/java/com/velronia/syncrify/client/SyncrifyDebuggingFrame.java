package com.velronia.syncrify.client;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Debugging window of the Swing client (Debug menu item): shows the stack of every live thread
 * of the client, refreshed on demand.
 */
final class SyncrifyDebuggingFrame extends JFrame {

	private final JTextArea textArea = new JTextArea();

	SyncrifyDebuggingFrame(SyncrifyClient client) {
		super("Debugging");
		textArea.setEditable(false);
		textArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
		JButton refreshButton = new JButton("Refresh");
		refreshButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				refresh();
			}
		});
		JPanel buttons = new JPanel();
		buttons.add(refreshButton);
		getContentPane().add(new JScrollPane(textArea), BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setSize(700, 500);
		setLocationRelativeTo(client);
		refresh();
	}

	private void refresh() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			sb.append('"').append(e.getKey().getName()).append("\" ").append(e.getKey().getState()).append("\n");
			for (StackTraceElement frame : e.getValue()) {
				sb.append("\tat ").append(frame).append("\n");
			}
			sb.append("\n");
		}
		textArea.setText(sb.toString());
		textArea.setCaretPosition(0);
	}
}
