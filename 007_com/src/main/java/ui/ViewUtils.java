package ui;

import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;

/**
 * Small helpers for the JavaFX views: message boxes, a busy cursor and marking a field that
 * holds an invalid value. Call them on the JavaFX application thread.
 */
public final class ViewUtils {

	private static final String INVALID_STYLE = "-fx-border-color: red;";

	private ViewUtils() {
	}

	/** Shows an error box with the given window title, header and message. */
	public static void showMessage(String title, String header, String msg) {
		Alert alert = new Alert(Alert.AlertType.ERROR);
		alert.setTitle(title);
		alert.setHeaderText(header);
		alert.setContentText(msg);
		alert.showAndWait();
	}

	public static void showInfo(String title, String msg) {
		Alert alert = new Alert(Alert.AlertType.INFORMATION);
		alert.setTitle(title);
		alert.setHeaderText(null);
		alert.setContentText(msg);
		alert.showAndWait();
	}

	/** Shows the wait cursor over the scene while something runs. */
	public static void setRunning(Scene scene, boolean running) {
		if (scene != null) {
			scene.setCursor(running ? Cursor.WAIT : Cursor.DEFAULT);
		}
	}

	/** Outlines the node in red until its style is set again. */
	public static void markInvalid(Node node) {
		if (node != null) {
			node.setStyle(INVALID_STYLE);
		}
	}
}
