/*
 * Tree cell renderer that replaces the default icon with a check-state icon: selectable nodes get
 * a file or folder icon for unchecked, partial or checked, and every other value gets the profile
 * icon. The seven icons are static and are loaded from the class path, with a remote fallback,
 * whenever a renderer is built while the unchecked folder icon is still unset.
 */
package com.velronia.syncrify.client;

import java.awt.Component;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

import logging.Logger;

public final class ProfileTreeCellRenderer extends DefaultTreeCellRenderer
{
	private static ImageIcon folderUncheckedIcon=null;
	private static ImageIcon folderCheckedIcon=null;
	private static ImageIcon folderPartialIcon=null;
	private static ImageIcon fileCheckedIcon=null;
	private static ImageIcon fileUncheckedIcon=null;
	private static ImageIcon filePartialIcon=null;
	private static ImageIcon profileIcon=null;
	
	public ProfileTreeCellRenderer()
	{
			
		// Only the first icon is tested, so the loading below runs again only while that icon is
		// unset; any exception is logged and leaves the icons after it unset.
		if (folderUncheckedIcon==null)
			try
			{
				folderUncheckedIcon = new ImageIcon(loadIconUrl("images/folderUnChecked.gif"));
				folderCheckedIcon = new ImageIcon(loadIconUrl("images/folderChecked.gif"));
				fileCheckedIcon = new ImageIcon(loadIconUrl("images/fileChecked.gif"));
				fileUncheckedIcon = new ImageIcon(loadIconUrl("images/fileUnchecked.gif"));
				folderPartialIcon = new ImageIcon(loadIconUrl("images/folderPartial.gif"));
				filePartialIcon = new ImageIcon(loadIconUrl("images/filePartial.gif"));
				profileIcon = new ImageIcon(loadIconUrl("images/profile.gif"));

				
			}
			catch (Exception e)
			{
				Logger.logException (40000, this, e.getMessage (), e);
			}
	}
	
	private static URL loadIconUrl (String urlText)
	{
		URL url;
		// The system class loader is tried first; null means the resource isn't on the class path.
		url = ClassLoader.getSystemResource(urlText);
		if (url == null)  {
			System.out.println("Unable to locate " + urlText);
			try {
				// Try loading from a URL
				url = new URL("http://vendor.example/images/folderUnChecked.gif");
			} catch (MalformedURLException e) {
				System.out.println("Error: " + e.getMessage());
			}
		}
		return url;
	}


	@Override
	public final Component getTreeCellRendererComponent(JTree tree, Object value,
			boolean sel, boolean expanded, boolean leaf, int row,
			boolean hasFocus)
	{
		// The super call sets the text, colours and selection look; only the icon is replaced
		// after it.
		super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
		
		if (value instanceof SelectableNode)  // other values are profile names
		{
			SelectableNode iNode =(SelectableNode)value;
			// check state 1 is unchecked, 2 is partially checked
			if (iNode.isFile())
			{
				// it is a regular file
				if (iNode.getCheckState()==1)
					setIcon(fileUncheckedIcon);
				else if (iNode.getCheckState()== 2)
					setIcon(filePartialIcon);
				else
					setIcon(fileCheckedIcon);
			}
			else
			{
				// Any state other than 1 or 2 falls to the checked icon, for folders as for files.
				if (iNode.getCheckState()==1)
					setIcon(folderUncheckedIcon);
				else if (iNode.getCheckState()==2)
					setIcon(folderPartialIcon);
				else
					setIcon(folderCheckedIcon);
			}
		}
		else
		{
			setIcon(profileIcon);
		}
		// The same component is returned for every cell, so the icon has to be set on every call
		// or it would carry over from the previous cell.
		return this;
	}
}
