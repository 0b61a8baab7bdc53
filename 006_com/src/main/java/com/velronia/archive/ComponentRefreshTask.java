/*
 * Wraps a call to CommonUtils.setWaitCursor with a fixed component and flag in a Runnable, so that
 * call can be handed to code that runs tasks later.
 */
package com.velronia.archive;

import java.awt.Component;

final class ComponentRefreshTask implements Runnable {
    private final Component component;
    private final boolean showSpinner;

    ComponentRefreshTask(Component comp, boolean showSpinner) {
        this.component = comp;
        this.showSpinner = showSpinner;
    }

    public final void run() {
        CommonUtils.setWaitCursor(component, showSpinner);        
    }

}
