/*
 * Backs a JavaFX form for a server URL, user id, password and a list of folder entries, and
 * forwards Test, OK and Cancel to the viewer set through setViewer. setInitialValues fills labels
 * and fields, attaches change listeners, installs drag-and-drop, Delete-key handling and list
 * cells, so it and setViewer must run before the buttons are used. Folder entries carry a type in
 * b: 1 for folders added by hand or by dropping, 2 for entries built by fetchSharedProjects, which
 * replaces all type-2 entries on each non-empty fetch. A shared dirty flag records edits, drops
 * and deletions and travels to the viewer on OK.
 */
package com.velronia.syncrify.client.syncribox;

import com.velronia.syncrify.api.SyncriBoxCredentials;
import com.velronia.syncrify.client.W;
import com.velronia.syncrify.client.ao;
import com.velronia.syncrify.client.w_2;

import java.awt.Desktop;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.util.Callback;

public class SyncriBoxController {

	private static final String LOG_STR = "SyncriBoxController";
	private k_2 viewer;
	@FXML private TextField serverUrl;
	@FXML private TextField uid;
	@FXML private PasswordField pwd;
	/**
	 * Each entry's a holds a folder path string and b its type, 1 or 2, which also picks its icon
	 * and its double-click behaviour.
	 */
	@FXML private ListView<a_2> folders;

	@FXML private Label lblServerUrl;
	@FXML private Label lblUid;
	@FXML private Label lblPwd;
	@FXML private Label lblFolderPath;
	@FXML private Button btnTest;
	@FXML private Button btnOk;
	@FXML private Button btnCancel;

	/**
	 * Set by text edits, drops and deletions, cleared only by resetDirty; adding folders through
	 * the public add methods does not set it.
	 */
	boolean dirty = false; 
	
	/**
	 * Duplicates are found by exact string equality against every entry of either type, so a path
	 * already listed as type 1 keeps type 1.
	 */
	public void addDynamicFolder(String oneFolder) {

		// First check if this folder already exists. If so, make no changes to it
		ObservableList<a_2> existing = folders.getItems();
		for(a_2 one : existing) {
			if(one.a.equals(oneFolder)) {
				return;
			}
		}

		folders.getItems().add(new a_2(oneFolder, 2));
	}

	public void addStaticFolder(String oneFolder) {
		// First check if this folder already exists. If so, make no changes to it
		ObservableList<a_2> existing = folders.getItems();
		for(a_2 one : existing) {
			if(one.a.equals(oneFolder)) {
				return;
			}
		}

		folders.getItems().add(new a_2(oneFolder, 1));
	}

	/**
	 * Null text is replaced with "" so the isEmpty checks below cannot throw; since
	 * setInitialValues attaches listeners first, such a replacement also fires the listener and
	 * marks the form dirty.
	 */
	private boolean areMandatoryFieldsFilled() {
		if(serverUrl.getText() == null) {
			y.a_2.a(10000, LOG_STR, "Server URL was null. Replaced with blank");
			serverUrl.setText("");
		}
		
		if(uid.getText() == null) {
			y.a_2.a(10000, LOG_STR, "UID was null. Replaced with blank");
			uid.setText("");
		}
		
		if(pwd.getText() == null) {
			y.a_2.a(10000, LOG_STR, "PWD was null. Replaced with blank");
			pwd.setText("");
		}
		
		
		// Only empty strings count as missing, so a field holding just spaces passes.
		if( serverUrl.getText().isEmpty() || uid.getText().isEmpty() || pwd.getText().isEmpty() )
			return false;
		
		return true;
	}

	@FXML protected void btnCancelClicked(ActionEvent event) {
		viewer.a(false);
	}

	@FXML protected void btnOkClicked(ActionEvent event) {

		// The live items list is handed over, not a copy, together with the current dirty flag.
		viewer.a(serverUrl.getText(), uid.getText(), pwd.getText(), folders.getItems(), dirty);
	}

	@FXML protected void btnTestClicked(ActionEvent event) {

		// Test sends only the three field values; folders and the dirty flag are not involved.
		viewer.a(serverUrl.getText(), uid.getText(), pwd.getText());

	}

	/**
	 * On a double click a type-2 entry gets its directory created if missing, while a type-1 entry
	 * is opened only if it already exists; if mkdirs fails, the existence check falls through to
	 * the invalid-path message.
	 */
	@FXML protected void lstFoldersClicked(MouseEvent click) {

		// Only a double click triggers this action.

		try {
			if (click.getClickCount() != 2) {
				return;
			}

			int selectedIndex = folders.getSelectionModel().getSelectedIndex();

			// Do not process if nothing is selected
			if(selectedIndex < 0) {
				return;
			}

			a_2 selected = folders.getItems().get(selectedIndex);
			File theFile = new File(selected.a);

			if(selected.b == 2) {
				if (!theFile.exists()) {
					theFile.mkdirs();	
				}
			}
			if (theFile.exists()) {
				Desktop.getDesktop().open(theFile);		
				return;
			}

			viewer.b("", W.a().a("ERROR_INVALID_PATH", theFile.getAbsolutePath()));

		} catch (IOException e) {
			// Failures from Desktop.open land here and are only logged, so the user sees no
			// message.
			y.a_2.a(40000, this, "Unable to open folder for browsing after double clicking " + 
					e.getMessage());
		}

	}

	private void clearDynamicFolders() {
		ObservableList<a_2> existing = folders.getItems();
		// Walking from the end keeps indices of unvisited entries valid as entries are removed;
		// every entry whose type is not 1 is dropped.
		for(int i = existing.size() -1; i >= 0; i--) {
			if(existing.get(i).b == 1) {
				// If it is static, do not delete it. 
			} else {
				existing.remove(i);
			}
		}
	}


	/**
	 * Removes the selected entry of either type; dirty is set only when something was actually
	 * selected.
	 */
	final void deleteSelectedTopLevelFolder() {
		int index = folders.getSelectionModel().getSelectedIndex();
		if(index >= 0) {
			folders.getItems().remove(index);
			dirty = true;
			return;
		}
	}

	private void enableDragDrop() {

		folders.setOnDragOver(new EventHandler<DragEvent>() {
			@Override
			public void handle(DragEvent event) {
				Dragboard db = event.getDragboard();
				if (db.hasFiles()) {
					// Only drags that carry files are accepted, and only as a copy.
					event.acceptTransferModes(TransferMode.COPY);
				} else {
					event.consume();
				}
			}
		});

		// Dropping over surface
		folders.setOnDragDropped(new EventHandler<DragEvent>() {
			@Override
			public void handle(DragEvent event) {
				Dragboard db = event.getDragboard();
				boolean success = false;
				if (db.hasFiles()) {
					success = true;
					String filePath = null;
					for (File file:db.getFiles()) {
						filePath = file.getAbsolutePath();
						// Each dropped file or directory becomes a type-1 entry; a duplicate is
						// skipped but dirty is still set.
						addStaticFolder(filePath);
						dirty = true;
					}
				}
				event.setDropCompleted(success);
				event.consume();
			}
		});

		folders.setOnKeyReleased(new EventHandler<KeyEvent>() {

			@Override public void handle(KeyEvent event) {

				if (event.getCode() == KeyCode.DELETE) {
					deleteSelectedTopLevelFolder();
				}
			}
		});		
	}

	public void enableSaving() {
		btnOk.setDisable(false);
	}	

	/**
	 * The project list comes from w_2.b; when no shared path is given, one is built from x.g_2's
	 * directory joined with cred.c(), and each project's entry path is p.a applied to that path.
	 * Returns the built path only when it was derived here and at least one project came back; a
	 * caller-supplied path always yields null.
	 */
	public String fetchSharedProjects(String serverUrl, String uid, String pwd, String sharedFolderPath) {

		w_2 util = new w_2();
		List<ao> sharedProjectsList = util.b(serverUrl, uid, pwd);

		// We need to find if there is any shared folders listed and add them to the UI
		String mySpace = null;
		if(sharedFolderPath == null || sharedFolderPath.isEmpty()) {

			SyncriBoxCredentials creds = new SyncriBoxCredentials();
			creds.setServerUrl(serverUrl);
			creds.setUid(uid);
			creds.setPwd(pwd);
			O.c_2 cred = new w_2().a(creds);
			if (cred != null) {
				x.g_2 appDirUtil = new x.g_2();
				File syncriFolder = new File(appDirUtil.a(x.g_2.a_2.f), cred.c());
				mySpace = syncriFolder.getAbsolutePath();

				sharedFolderPath = syncriFolder.getAbsolutePath();
			}
		} 

		int cnt = 0;
		// Type-2 entries are cleared only when projects came back, so an empty result leaves the
		// earlier ones in place.
		if(sharedProjectsList.size() > 0) {
			clearDynamicFolders();
			for(ao p : sharedProjectsList) {
				addDynamicFolder(p.a(sharedFolderPath));
				cnt++;
			}
		}
		if(cnt == 0) {
			mySpace = null;
		}
		
		return mySpace;
	}

	
	public void resetDirty() {
		dirty = false;
	}
	
	/**
	 * Icons are read once per call; if w_2.i returns null, the image stays null and those cells
	 * show an empty graphic.
	 */
	private void setCellFactoryForFolders() {

		String iconPublic = "images/folder_tick_16.gif";
		String iconProject = "images/folder_users_16.gif";
		
		Image imageSyncribox = null;
		byte[] imgBytes = new w_2().i(iconPublic);
		if (imgBytes != null) {
			InputStream in = new ByteArrayInputStream(imgBytes);
			imageSyncribox = new Image(in);
		}

		Image imageProject = null;
		imgBytes = new w_2().i(iconProject);
		if (imgBytes != null) {
			InputStream in = new ByteArrayInputStream(imgBytes);
			imageProject = new Image(in);
		}
		
		final Image imgSyncribox = imageSyncribox;
		final Image imgProject = imageProject;
		
		folders.setCellFactory(new Callback<ListView<a_2>, ListCell<a_2>>() {
			public ListCell<a_2> call(ListView<a_2> list) {
				return new ListCell<a_2>() {

					@Override
					protected void updateItem(a_2 item, boolean empty) {
						super.updateItem(item, empty);
						// Cells are reused while scrolling, so an empty cell must drop its old
						// text and icon.
						if (empty) {
							setText(null);
							setGraphic(null);
						} else {
							setText(item.a);
							// Type 2 gets the project icon; any other type gets the other icon.
							if(item.b == 2) {
								setGraphic(new ImageView(imgProject));
							} else {
								setGraphic(new ImageView(imgSyncribox));
							}
						}
					}
				};
			}

		});
	}

	/**
	 * A null server URL becomes "", but uid and pwd are set as given. Any exception skips all
	 * later steps, such as drag-and-drop and the cell factory, and is only logged.
	 */
	public void setInitialValues(String serverUrl, String uid, String pwd) {
		try {
			if(serverUrl == null) {
				serverUrl = "";
				y.a_2.a(20000, LOG_STR, "Server URL was null, replacing it with a blank string...");
			}

			y.a_2.a(10000, LOG_STR, "Setting labels and buttons");
			lblServerUrl.setText(W.a().a("LBL_REMOTE_URL"));
			lblUid.setText(W.a().a("LBL_USER_ID"));
			lblPwd.setText(W.a().a("LBL_ENC_PASSWORD"));
			lblFolderPath.setText(W.a().a("LBL_PATH"));
			btnTest.setText(W.a().a("BTN_TEST"));
			btnOk.setText(W.a().a("BTN_OK"));
			btnCancel.setText(W.a().a("BTN_CANCEL"));

			y.a_2.a(10000, LOG_STR, "Setting textboxes");
			this.serverUrl.setText(serverUrl);
			this.uid.setText(uid);
			this.pwd.setText(pwd);

			ChangeListener<String> textListener = new ChangeListener<String>() {

				@Override
				public void changed(ObservableValue<? extends String> arg0,
						String oldValue, String aValue) {
					if(oldValue == null && aValue != null) {
						dirty = true;
					}
					
					// Any real change of value marks the form dirty, including changes made by
					// code after this listener is attached.
					if(!aValue.equals(oldValue)) {
						dirty = true;
					}
				}
			};

			y.a_2.a(10000, LOG_STR, "Adding listeners");
			this.serverUrl.textProperty().addListener(textListener);
			this.uid.textProperty().addListener(textListener);
			this.pwd.textProperty().addListener(textListener);

			// MANUALLY disable this button, only if all three fields are filled this becomes active
			y.a_2.a(10000, LOG_STR, "Checking if mandatory fields are filled");
			// OK is disabled only here, at setup; typing into the fields does not re-enable it,
			// only enableSaving does.
			if(!areMandatoryFieldsFilled()) {
				y.a_2.a(10000, LOG_STR, "Disabling the button");
				btnOk.setDisable(true);
			}

			y.a_2.a(10000, LOG_STR, "Enabling drag-n-drop");
			enableDragDrop();

			setCellFactoryForFolders();
		} catch (Exception ex) {
			y.a_2.a(40000, this, "Unable to set initial values. " + ex.getMessage());
		}

	}

	/**
	 * Must be called before any button handler runs, since each one calls straight into the
	 * viewer.
	 */
	public void setViewer(k_2 viewer) {
		this.viewer = viewer;
	}

}
