/*
 * A runnable that keeps a component and a flag, and when run passes both to
 * CommonUtils.setWaitCursor.
 */
package com.velronia.archive;

import java.awt.Component;

final class ComponentUpdater implements Runnable
{

	private final Component component;
	private final boolean visible;

	ComponentUpdater(Component component, boolean visible)
	{
		this.component = component;
		this.visible = visible;
	}

	public void run()
	{
		CommonUtils.setWaitCursor(component, visible);
	}

}
