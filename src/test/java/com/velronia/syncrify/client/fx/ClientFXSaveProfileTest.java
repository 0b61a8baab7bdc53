package com.velronia.syncrify.client.fx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velronia.sradef.TestServer;
import com.velronia.syncrify.client.BackupJob;
import com.velronia.syncrify.client.ClientProfile;
import com.velronia.syncrify.client.ServerFileKey;
import com.velronia.syncrify.client.plugin.prepost.PrePostPlugin;
import com.velronia.syncrify.client.plugin.prepost.PrePostScriptDlgFxController;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventType;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListView;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The JavaFX client's Save button writes the profile shown in its window, with the server, login
 * and the folders added to it, so that it loads back from disk. Runs without a display (Monocle).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ClientFXSaveProfileTest {

	@Test
	public void saveButtonWritesTheProfile() throws Throwable {
		File home = Files.createTempDirectory("fxhome").toFile();
		File photos = new File(home, "photos"), letters = new File(home, "letters");
		photos.mkdirs();
		letters.mkdirs();
		System.setProperty("syncrify.custom.home", home.getAbsolutePath());
		System.setProperty("glass.platform", "Monocle");
		System.setProperty("monocle.platform", "Headless");
		System.setProperty("prism.order", "sw");
		Platform.startup(() -> { });

		Parent[] root = new Parent[1];
		ClientFXOuterShellController[] shell = new ClientFXOuterShellController[1];
		onFxThread(() -> {
			FXMLLoader loader = new FXMLLoader(ClientFX.class.getResource("ClientFXOuterShell.fxml"));
			root[0] = loader.load();
			shell[0] = loader.getController();
			shell[0].initializePlease("Syncrify");
			shell[0].setTheScene(new Scene(root[0]));
		});
		// the profiles combo is filled (a first profile made) in a task queued after initializing
		String[] name = new String[1];
		onFxThread(() -> {
			name[0] = ((ComboBox<?>) root[0].lookup("#cmbProfiles")).getSelectionModel().getSelectedItem().toString();
			((TextInputControl) root[0].lookup("#txtServerUrl")).setText(TestServer.URL);
			((TextInputControl) root[0].lookup("#txtUserId")).setText(TestServer.USER);
			((TextInputControl) root[0].lookup("#txtPassword")).setText(TestServer.PASSWORD);
			shell[0].addAFileFolderToProfile(photos);
			shell[0].addAFileFolderToProfile(letters);
			((Button) root[0].lookup("#btnSave")).fire();
		});

		ClientProfile saved = new ClientProfile(name[0]);
		assertTrue(saved.isValid());
		assertEquals(TestServer.URL, saved.getServerUrl());
		assertEquals(TestServer.USER, saved.getUserEmail());
		assertEquals(TestServer.PASSWORD, saved.getWorkingPassword());
		assertEquals(2, saved.getIncludedObjects().size());
	}

	/**
	 * An entry deleted from the excluded list with the Delete key is no longer excluded once the
	 * profile is saved. Runs after saveButtonWritesTheProfile, which starts JavaFX and sets the
	 * client's folder.
	 */
	@Test
	public void savedProfileDropsADeletedExclusion() throws Throwable {
		File docs = Files.createTempDirectory("docs").toFile(), old = new File(docs, "old");
		old.mkdirs();
		ClientProfile profile = new ClientProfile("withExclusion");
		profile.setServerUrl(TestServer.URL);
		profile.setUserEmail(TestServer.USER);
		profile.setPassword(TestServer.PASSWORD);
		BackupJob folder = new BackupJob();
		folder.setPath(docs.getAbsolutePath());
		folder.setServerPath("docs");
		profile.getIncludedObjects().add(folder);
		ServerFileKey excluded = new ServerFileKey();
		excluded.setExcludedFileName(old.getAbsolutePath());
		excluded.setServerPath("docs");
		profile.getExcludedObjects().add(excluded);
		profile.save(false);

		Parent[] root = new Parent[1];
		onFxThread(() -> {
			FXMLLoader loader = new FXMLLoader(ClientFX.class.getResource("ClientFXOuterShell.fxml"));
			root[0] = loader.load();
			ClientFXOuterShellController shell = loader.getController();
			shell.initializePlease("Syncrify");
			shell.setTheScene(new Scene(root[0]));
		});
		// the profile is picked in the combo once the queued task has filled it
		onFxThread(() -> {
			ComboBox<String> profiles = (ComboBox<String>) root[0].lookup("#cmbProfiles");
			profiles.getSelectionModel().select(profile.getProfileName());
			profiles.fireEvent(new ActionEvent());
			ListView<?> list = (ListView<?>) root[0].lookup("#lstExcludedFiles");
			assertEquals(1, list.getItems().size());
			list.getSelectionModel().select(0);
			list.fireEvent(new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.DELETE, false, false, false, false));
			((Button) root[0].lookup("#btnSave")).fire();
		});

		assertEquals(0, new ClientProfile(profile.getProfileName()).getExcludedObjects().size());
	}

	/**
	 * In the pre/post script dialog, with an existing script set, typing the first letter of the
	 * friendly name enables OK at once. Runs after saveButtonWritesTheProfile, which starts JavaFX.
	 */
	@Test
	public void scriptDialogOkFollowsTheFirstTypedLetter() throws Throwable {
		File script = File.createTempFile("pre", ".sh");
		PrePostPlugin plugin = new PrePostPlugin();
		plugin.getSettings().setScriptPath(script.getPath());
		onFxThread(() -> {
			FXMLLoader loader = new FXMLLoader(PrePostScriptDlgFxController.class.getResource("PrePostScriptDlgFx.fxml"));
			Parent root = loader.load();
			((PrePostScriptDlgFxController) loader.getController()).setPlugin(plugin);
			new Scene(root).getRoot().applyCss();
			TextInputControl name = (TextInputControl) root.lookup("#txtFriendlyName");
			for (EventType<KeyEvent> type : Arrays.asList(KeyEvent.KEY_PRESSED, KeyEvent.KEY_TYPED, KeyEvent.KEY_RELEASED)) {
				name.fireEvent(new KeyEvent(type, type == KeyEvent.KEY_TYPED ? "a" : KeyEvent.CHAR_UNDEFINED, "a",
						type == KeyEvent.KEY_TYPED ? KeyCode.UNDEFINED : KeyCode.A, false, false, false, false));
			}
			assertEquals("a", name.getText());
			assertFalse(((Button) root.lookup("#btnOkay")).isDisabled());
		});
	}

	private interface FxStep {
		void run() throws Exception;
	}

	private static void onFxThread(FxStep step) throws Throwable {
		CountDownLatch done = new CountDownLatch(1);
		Throwable[] failure = new Throwable[1];
		Platform.runLater(() -> {
			try {
				step.run();
			} catch (Throwable t) {
				failure[0] = t;
			}
			done.countDown();
		});
		assertTrue(done.await(60, TimeUnit.SECONDS));
		if (failure[0] != null) {
			throw failure[0];
		}
	}
}
