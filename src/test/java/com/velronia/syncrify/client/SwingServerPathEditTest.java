package com.velronia.syncrify.client;

import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.Assume;
import org.junit.Test;

import com.velronia.sradef.TestServer;

/**
 * The Swing window's server path field (needs a display): a folder of a new profile is selected
 * in the tree, a server path typed for it and saved with the Save button.
 */
public class SwingServerPathEditTest {

	@Test(timeout = 120000)
	public void typedServerPathOfASelectedFolderIsSaved() throws Exception {
		Assume.assumeFalse("no display", GraphicsEnvironment.isHeadless());
		TestServer.start();
		File home = Files.createTempDirectory("swingpath").toFile();
		String before = System.getProperty("syncrify.custom.home");
		System.setProperty("syncrify.custom.home", home.getAbsolutePath());
		try {
			File docs = Files.createDirectory(home.toPath().resolve("Docs")).toFile();
			new File(ClientEnvironment.getInstance().getConfigFolder(), "useOldGui.txt").createNewFile();
			SyncrifyClient previous = SyncrifyClient.getInstance();
			SyncrifyClient.main(new String[] { "-skipRedir" });
			SyncrifyClient w = null;
			for (int i = 0; i < 300 && w == null; i++) {
				SyncrifyClient c = SyncrifyClient.getInstance();
				if (c != null && c != previous && c.isShowing()) {
					w = c;
				}
				Thread.sleep(100);
			}
			final SyncrifyClient win = w;

			SwingUtilities.invokeLater(() -> SyncrifyClient.createProfile(win));
			final NewProfileDialog d = (NewProfileDialog) dialog();
			SwingUtilities.invokeAndWait(() -> {
				d.profileNameField.setText("Paths");
				d.urlField.setText(TestServer.URL);
				d.emailField.setText(TestServer.USER);
				d.passwordField.setText(TestServer.PASSWORD);
				button(d.getContentPane(), Messages.getInstance().getString("BTN_CREATE_PROFILE")).doClick();
			});
			final JOptionPane pane = (JOptionPane) find(dialog(), JOptionPane.class);
			SwingUtilities.invokeAndWait(() -> pane.setValue(pane.getOptions() == null ? (Object) 0 : pane.getOptions()[0]));

			// The folder's node is clicked and "Documents" typed in the server path field
			SwingUtilities.invokeAndWait(() -> {
				win.onFileDropped(docs);
				DefaultMutableTreeNode root = (DefaultMutableTreeNode) win.fileTree.getModel().getRoot();
				TreePath path = new TreePath(((DefaultMutableTreeNode) root.getChildAt(0)).getPath());
				win.fileTree.setSelectionPath(path);
				win.onTreeSelectionChanged(path);
				win.descriptionField.setText("Documents");
				win.keyReleased(new KeyEvent(win.descriptionField, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0,
						KeyEvent.VK_S, 's'));
				win.applyButton.doClick();
			});

			assertEquals("Documents", new ClientProfile("Paths").getIncludedObjects().get(0).getServerPath());
			SwingUtilities.invokeAndWait(() -> win.dispose());
		} finally {
			if (before == null) {
				System.clearProperty("syncrify.custom.home");
			} else {
				System.setProperty("syncrify.custom.home", before);
			}
		}
	}

	/** The modal dialog the window shows next. */
	private static JDialog dialog() throws Exception {
		for (int i = 0; i < 300; i++) {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing()) {
					return (JDialog) w;
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no dialog");
	}

	private static JButton button(Container c, String text) {
		for (Component child : c.getComponents()) {
			if (child instanceof JButton && text.equals(((JButton) child).getText())) {
				return (JButton) child;
			}
			if (child instanceof Container) {
				JButton found = button((Container) child, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static Component find(Container c, Class<?> type) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child)) {
				return child;
			}
			if (child instanceof Container) {
				Component found = find((Container) child, type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
