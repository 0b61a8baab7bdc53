package com.velronia.syncrify.client;

import java.awt.Component;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

import com.velronia.common.util.log.ErrorLogger;

/**
 * <p>Draws the nodes of the sync tree with check state icons.</p>
 */
public final class SyncTreeCellRenderer extends DefaultTreeCellRenderer 
{
	/**
	 * Icons are shared by all renderers and loaded only by the first constructor call.
	 */
	private static ImageIcon folderUncheckedIcon = null;
	private static ImageIcon folderCheckedIcon = null;
	private static ImageIcon folderPartialIcon = null;
	private static ImageIcon fileCheckedIcon = null;
	private static ImageIcon fileUncheckedIcon = null;
	private static ImageIcon filePartialIcon = null;
	private static ImageIcon profileIcon = null;
	
	public SyncTreeCellRenderer() 
	{
		// folderUncheckedIcon stands for the whole set, so a failed first load that leaves it null
		// retries on the next construction.
		if(folderUncheckedIcon != null)
			return;
		
		try
		{
			folderUncheckedIcon = new ImageIcon( loadIconUrl( "images/folderUnChecked.gif" ) );
			folderCheckedIcon = new ImageIcon( loadIconUrl( "images/folderChecked.gif" ) );
			fileCheckedIcon = new ImageIcon( loadIconUrl( "images/fileChecked.gif" ) );
			fileUncheckedIcon = new ImageIcon( loadIconUrl( "images/fileUnchecked.gif" ) );
			folderPartialIcon = new ImageIcon( loadIconUrl( "images/folderPartial.gif" ) );
			filePartialIcon = new ImageIcon( loadIconUrl( "images/filePartial.gif" ) );
			profileIcon = new ImageIcon( loadIconUrl( "images/profile.gif" ) );

		}
		catch( Exception e )
		{
			// A failure part way leaves the later icons null, and those nodes draw with no icon.
			ErrorLogger.log(ErrorLogger.ERROR, this, e.getMessage(), e);
		}
	}
	
	/**
	 * <p>Finds the image with the given file name on the classpath. If it is not found,
	 * it falls back to the folder icon on the web.
	 * @param fileName
	 * @return
	 */
	private static URL loadIconUrl( String fileName )
	{
		// Looks the name up through the system class loader, relative to the classpath root.
		URL iconUrl = ClassLoader.getSystemResource( fileName );
		
		// Icon url is not found on the classpath; let's access it off the web.
		if( iconUrl == null ) 
		{
			System.out.println("Unable to locate " + fileName ); 
			try {
				// Every missing name falls back to this same URL, whichever icon was asked for.
				iconUrl = new URL("http://iconhost.example/images/folderUnChecked.gif");
			} catch (MalformedURLException e) {
				System.out.println("Error: " + e.getMessage() ); 
			}
		}
		// Can return null if the fallback URL fails to parse; ImageIcon then throws, and the
		// constructor catches it.
		return iconUrl;			
	}

	@Override
	public final Component getTreeCellRendererComponent(JTree tree, Object value, boolean isSelected, boolean isExpanded, boolean isLeaf, int row, boolean hasFocus) 
	{
		// The super call sets text, colours and the default icon first; the icon is then
		// overridden below.
		super.getTreeCellRendererComponent(tree, value, isSelected, isExpanded, isLeaf, row, hasFocus);

		// Nodes other than SyncFolderNode get the profile icon
    	if(value instanceof SyncFolderNode)
		{
			final SyncFolderNode node = (SyncFolderNode)value;
			// isChecked picks the file icon set, and getPartialState picks checked, unchecked or
			// partial within it.
			if(node.isChecked())
			{
				// Any state other than 1 or 2 draws as checked.
				if( node.getPartialState() == 1)
					setIcon(fileUncheckedIcon);
				else if( node.getPartialState() == 2)
					setIcon(filePartialIcon);
				else
					setIcon(fileCheckedIcon);
			}
			else
			{
				if( node.getPartialState() == 1)
					setIcon(folderUncheckedIcon);
				else if( node.getPartialState() == 2)
					setIcon(folderPartialIcon);
				else
					setIcon(folderCheckedIcon);
			}
		}
    	else
    	{
    		// Nodes that are not SyncFolderNode, such as profile nodes, get the profile icon.
    		setIcon(profileIcon);
    	}

		return this;
	}  

}
