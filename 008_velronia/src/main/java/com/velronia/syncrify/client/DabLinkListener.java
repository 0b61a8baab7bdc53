/*
 * Mouse listener that opens SyncrifyDAB.htm under the branding links URL on every click. The
 * window passed to the constructor is not kept.
 */
package com.velronia.syncrify.client;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import com.velronia.syncrify.support2.Branding;

final class DabLinkListener extends MouseAdapter {

    DabLinkListener(final ClientWindow2 clientWindow) {
    }

    @Override
    public final void mouseClicked(final MouseEvent mouseEvent) {
        SyncrifyClient.getInstance().openUrl(Branding.getInstance().getLinksUrl() + "SyncrifyDAB.htm");
    }
}
