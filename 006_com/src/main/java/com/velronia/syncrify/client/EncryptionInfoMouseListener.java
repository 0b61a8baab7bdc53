/*
 * Opens the SyncrifyVersioning help page on any click, joining the page name directly onto the
 * branding links URL with no separator added.
 */
package com.velronia.syncrify.client;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import com.velronia.syncrify.backupsupport.BrandingDefaults;

final class EncryptionInfoMouseListener extends MouseAdapter
  {
  private SyncrifyClient client;

  EncryptionInfoMouseListener(SyncrifyClient client)
    {
    this.client = client;
    }

  @Override
  public final void mouseClicked(MouseEvent me)
    {
    client.openUrl(BrandingDefaults.getInstance().getLinksUrl() + "SyncrifyVersioning.htm");
    }
  }
