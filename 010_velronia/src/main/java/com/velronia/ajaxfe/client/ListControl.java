/*
 * A table that handles mouse-up, double-click and context-menu events itself and forwards them to
 * one optional listener as click, right-click or double-click. When no listener is set, events are
 * still consumed but nothing is forwarded. getSelectedRowFrom lets a listener map an event back to
 * a row index.
 */
package com.velronia.ajaxfe.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.Element;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.ui.FlexTable;

public class ListControl extends FlexTable {

	private ListControlMouseListener mouseListener = null;

	public ListControl() {
		super();

		sinkEvents(Event.ONMOUSEUP | Event.ONDBLCLICK | Event.ONCONTEXTMENU);
	}

	public void onBrowserEvent(Event event) {
		GWT.log("onBrowserEvent", null);
		
		// This runs for every sunk event before the switch. Even events that are not forwarded,
		// such as the context menu, stop here and lose their browser default.
		event.stopPropagation();
		event.preventDefault();
		
		switch (DOM.eventGetType(event)) {
		
			case Event.ONMOUSEUP:
				if ( DOM.eventGetButton(event) == Event.BUTTON_LEFT) {
					GWT.log("Event.BUTTON_LEFT", null);
					if (mouseListener != null) mouseListener.onClick(this, event);
				}
				
				// A left-button release with Ctrl held reaches both onClick above and onRightClick
				// here.
				if ( DOM.eventGetButton(event) == Event.BUTTON_RIGHT || DOM.eventGetCtrlKey(event) ) {
					GWT.log("Event.BUTTON_RIGHT", null);
					if (mouseListener != null) mouseListener.onRightClick(this, event);
					return;
				}
				break;
				
			case Event.ONDBLCLICK:
				if (mouseListener != null) mouseListener.onDoubleClick(this, event);
				return;
				
			case Event.ONCONTEXTMENU:
				GWT.log("Event.ONCONTEXTMENU", null);
				System.out.println("Context menu pressed");
				
			default:
				return;
		}

	}
	
	/**
	 * Returns -1 when the event did not land in a cell. Otherwise it walks from the cell to its
	 * row and then to the row's parent, and returns the row's position among that parent's
	 * children.
	 */
	public int getSelectedRowFrom(Event event) {
		
		Element eventTargetCell = getEventTargetCell(Event.as(event));
		if (eventTargetCell == null) {
			return -1;
		}
		
		Element tr = DOM.getParent(eventTargetCell);
		Element body = DOM.getParent(tr);
		return DOM.getChildIndex(body, tr);
	}
	

	public void setMouseClickListener(ListControlMouseListener listener) {
		this.mouseListener = listener;
	}
} // end class ListControl
