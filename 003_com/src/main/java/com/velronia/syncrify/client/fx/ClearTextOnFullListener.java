/*
 * Empties a Text node once an observed progress value reaches 1. Values above 1 also clear it, and
 * a null text is skipped.
 */
package com.velronia.syncrify.client.fx;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.text.Text;

final class ClearTextOnFullListener 
	implements ChangeListener<Number> {
	private final Text text;
	
	ClearTextOnFullListener(ClientFXOuterShellController controller, 
			final Text text) {
		this.text = text;
	}

	@Override
	public final void changed(
			ObservableValue ov, 
			Number 
			previousProgress, 
			Number currentProgress) {
		if (currentProgress.doubleValue() >= 1) {
			if (text != null)
				text.setText("");
		}
	}
}
