package com.velronia.syncrify.client.fx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velronia.sradef.TestServer;
import com.velronia.syncrify.client.ClientProfile;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextInputControl;

import org.junit.Test;

/**
 * The JavaFX client's Save button writes the profile shown in its window, with the server, login
 * and the folders added to it, so that it loads back from disk. Runs without a display (Monocle).
 */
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
