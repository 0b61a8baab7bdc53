/*
 * Watches a tree item's expanded property and tells the controller whether the item was expanded
 * or collapsed.
 */
package com.velronia.syncrify.client.fx;

import javafx.beans.property.BooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TreeItem;

/**
 * This class is to implement the ChangeListener outside the initialize method
 * for the purpose of readability. 
 *
 */
final class TreeExpandListener 
	implements ChangeListener<Boolean> {
	private ClientFXOuterShellController controller;
	TreeExpandListener(ClientFXOuterShellController controller) {
		this.controller = controller;
	}
	@Override
	public final void changed(
			ObservableValue ov, 
			Boolean before, 
			Boolean now) {
		// The property's bean is the TreeItem that owns it. Only a change from false to true
		// counts as an expand, and every other change is passed on as a collapse.
		if (ov instanceof BooleanProperty) {
			BooleanProperty bProp = (BooleanProperty)ov;
			if (before == false && now == true) {
				TreeItem<FileTreeNodeFx> ti = (TreeItem)bProp.getBean();
				controller.handleTreeItemExpandingAndCollapsing(ti, true);
			} else {
				TreeItem<FileTreeNodeFx> ti = (TreeItem)bProp.getBean();
				controller.handleTreeItemExpandingAndCollapsing(ti, false);
			}
		}
	}
}
