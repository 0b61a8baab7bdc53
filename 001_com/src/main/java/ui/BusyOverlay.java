package ui;

import java.util.Optional;

import javafx.animation.TranslateTransition;
import javafx.application.Platform;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.ButtonType;

import javafx.scene.control.TextArea;
import javafx.stage.Window;
import javafx.util.Duration;

/**
 * Busy cursor, field marks and message boxes of the JavaFX windows. Calls may come from any
 * thread; they are carried out on the JavaFX application thread.
 */
public final class BusyOverlay {

	private static final String INVALID_STYLE = "-fx-border-color: red;";

	/** Texts of the yes/no question boxes; the windows set them in their language. */
	public static String yesLabel = "Yes";
	public static String noLabel = "No";
	public static String questionTitle = "Question";

	private BusyOverlay() {
	}

	private static void onFxThread(Runnable r) {
		if (Platform.isFxApplicationThread()) r.run();
		else Platform.runLater(r);
	}

	/**
	 * Shows the wait cursor on the scene while busy, the default cursor otherwise.
	 */
	public static void setBusy(final Scene scene, final boolean busy) {
		if (scene == null) return;
		onFxThread(() -> scene.setCursor(busy ? Cursor.WAIT : Cursor.DEFAULT));
	}

	/**
	 * Marks the field as holding a wrong value and moves the focus to it; the mark goes when the
	 * field gets the focus back after leaving it.
	 */
	public static void markInvalid(final Node node) {
		onFxThread(() -> {
			final String style = node.getStyle() == null ? "" : node.getStyle().replace(INVALID_STYLE, "");
			node.setStyle(style + INVALID_STYLE);
			node.focusedProperty().addListener((obs, was, now) -> {
				if (!now) node.setStyle(style);
			});
			node.requestFocus();
		});
	}

	/**
	 * Shakes the node sideways to draw the eye to it.
	 */
	public static void nudge(final Node node) {
		onFxThread(() -> {
			TranslateTransition t = new TranslateTransition(Duration.millis(50), node);
			t.setFromX(0);
			t.setByX(8);
			t.setCycleCount(6);
			t.setAutoReverse(true);
			t.play();
		});
	}

	private static void show(final AlertType type, final String title, final String header, final String content) {
		onFxThread(() -> {
			Alert alert = new Alert(type);
			alert.setTitle(title);
			alert.setHeaderText(header);
			alert.setContentText(content);
			alert.showAndWait();
		});
	}

	public static void showMessage(String title, String content) {
		show(AlertType.WARNING, title, null, content);
	}

	public static void showMessage(String title, String header, String content) {
		show(AlertType.WARNING, title, header, content);
	}

	public static void showError(String title, String content) {
		show(AlertType.ERROR, title, null, content);
	}

	/**
	 * Shows an error with its details in a text area that can be copied from.
	 */
	public static void showError(final String title, final String header, final String details) {
		onFxThread(() -> {
			Alert alert = new Alert(AlertType.ERROR);
			alert.setTitle(title);
			alert.setHeaderText(header);
			TextArea area = new TextArea(details);
			area.setEditable(false);
			area.setWrapText(true);
			alert.getDialogPane().setContent(area);
			alert.showAndWait();
		});
	}

	public static void showInfo(String title, String content) {
		show(AlertType.INFORMATION, title, null, content);
	}

	public static void showStatus(String title, String content) {
		show(AlertType.INFORMATION, title, title, content);
	}

	/**
	 * Asks a yes/no question over the window; must be called on the JavaFX application thread.
	 * @return true when the user answers yes
	 */
	public static boolean askYesNo(Window owner, String title, String header, String content) {
		Alert alert = new Alert(AlertType.CONFIRMATION, content, ButtonType.YES, ButtonType.NO);
		if (owner != null) alert.initOwner(owner);
		alert.setTitle(title);
		alert.setHeaderText(header);
		Optional<ButtonType> answer = alert.showAndWait();
		return answer.isPresent() && answer.get() == ButtonType.YES;
	}

	/**
	 * Asks a yes/no question over the window with the question texts set above; must be called
	 * on the JavaFX application thread.
	 * @return true when the user answers yes
	 */
	public static boolean confirm(Window owner, String question) {
		ButtonType yes = new ButtonType(yesLabel, ButtonData.YES);
		Alert alert = new Alert(AlertType.CONFIRMATION, question, yes, new ButtonType(noLabel, ButtonData.NO));
		if (owner != null) alert.initOwner(owner);
		alert.setTitle(questionTitle);
		alert.setHeaderText(null);
		Optional<ButtonType> answer = alert.showAndWait();
		return answer.isPresent() && answer.get() == yes;
	}
}
