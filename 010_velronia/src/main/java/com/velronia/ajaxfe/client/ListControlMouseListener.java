/*
 * Receives the click, double-click and right-click events that a ListControl forwards, with the
 * table as sender.
 */
package com.velronia.ajaxfe.client;

import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.ui.Widget;

public interface ListControlMouseListener {


	void onClick(Widget sender, Event event);
	void onDoubleClick(Widget sender, Event event);
	void onRightClick(Widget sender, Event event);
}
