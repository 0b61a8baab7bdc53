package com.velronia.syncrify.client;

import com.velronia.logging.Logger2;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.font.TextAttribute;
import java.io.File;
import java.net.URL;
import java.util.Hashtable;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * A custom tree cell renderer that shows the check state of a node as its icon. This renderer builds on the
 * default tree cell renderer and so all the properties present there are available here. The foreground
 * color and the font are changed per node to reflect its file type and flags.
 * 
 */
public final class CheckTreeCellRenderer extends DefaultTreeCellRenderer {

	/**
	 * Static icons are shared by all renderers and loaded only when the first one is created.
	 */
	private static ImageIcon folderUncheckedIcon = null;
	private static ImageIcon folderCheckedIcon = null;
	private static ImageIcon folderPartialIcon = null;
	
	private static ImageIcon fileCheckedIcon = null;
	private static ImageIcon fileUncheckedIcon = null;
	private static ImageIcon filePartialIcon = null;
	
    private static ImageIcon profileIcon = null;
    
    private static ImageIcon pluginCheckedIcon = null;
    private static ImageIcon pluginUncheckedIcon = null;
    private static ImageIcon pluginCheckedIconAlt = null;
    

	private static Color greenColor = new Color (0,128,0);

	private static Font defaultFont = null;

	/**
	 * The icons are shared and loaded once, when the first renderer is created.
	 *
	 */
	public CheckTreeCellRenderer() {
		super ();
		// If loading fails part way, the icons loaded so far stay set and later renderers skip
		// loading because the first icon is not null.
		if ( folderUncheckedIcon == null ) {
			try {
				folderUncheckedIcon = new ImageIcon(loadImageUrl("images/folderUnChecked.gif"));
				folderCheckedIcon = new ImageIcon(loadImageUrl("images/folderChecked.gif"));				
				
				fileCheckedIcon = new ImageIcon(loadImageUrl("images/fileChecked.gif"));
				fileUncheckedIcon = new ImageIcon(loadImageUrl("images/fileUnchecked.gif"));
				
				folderPartialIcon = new ImageIcon(loadImageUrl("images/folderPartial.gif"));
				filePartialIcon = new ImageIcon(loadImageUrl("images/filePartial.gif"));

				pluginCheckedIcon = new ImageIcon(loadImageUrl("images/pluginChecked.gif"));
				pluginUncheckedIcon = new ImageIcon(loadImageUrl("images/pluginUnchecked.gif"));				

				// Loaded from the same image as pluginCheckedIcon, so partial plugins look the
				// same as checked ones.
				pluginCheckedIconAlt = new ImageIcon(loadImageUrl("images/pluginChecked.gif"));

				profileIcon = new ImageIcon(loadImageUrl("images/profile.gif"));								

			}catch (Exception e ) {
				Logger2.log(Logger2.ERROR, this, e.getMessage(), e);
			}
		}
	}

	/**
	 * Loads the image from local folder if available otherwise it loads from JAR file.
	 * @param fileName  relative path of the file to load
	 */
	private URL loadImageUrl(String fileName) {
		File f = new File(fileName);
		// A file in the working folder takes precedence over the copy packaged with the classes.
		if ( f.exists()) {
			try {
				return f.toURI().toURL();
			}catch (Throwable t) {}
		}
		return this.getClass().getClassLoader().getResource(fileName);
	}

	/**
	 * An overridden and customized method of the 
	 * {@link javax.swing.tree.TreeCellRenderer#getTreeCellRendererComponent(javax.swing.JTree, java.lang.Object, boolean, boolean, boolean, int, boolean)}
	 * 
	 * @param tree the <code>JTree</code> that is asking the renderer to draw
	 * @param value the value returned by the tree
	 * @param selected true if the node is selected
	 * @param expanded true if the node is expanded
	 * @param leaf true if the node is a leaf node
	 * @param row Row number of the node
	 * @param hasFocus true if node has focus
	 * @return A component that is capable of displaying the user object
	 */

	public final Component getTreeCellRendererComponent( JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
		
		// The parent sets default text, colours and icon first; everything below overrides them.
		super.getTreeCellRendererComponent( tree, value, selected,  expanded,  leaf,  row,  hasFocus) ;

		if ( !hasFocus && !selected ) setForeground(Color.black);
		else setForeground (Color.white);

		// Captured once from the first rendered node and reused to reset fonts after
		// strike-through.
		if ( defaultFont == null ) defaultFont = getFont().deriveFont(Font.PLAIN);
		if (value instanceof FileTreeNode ) {
			FileTreeNode node = (FileTreeNode) value;
			
			// Object type: 0 = file, 1 = folder, 2 = plugin; status: 1 = unchecked, 2 = partial
			if ( node.getKind() == 0) {
				// Replace file icon
				if ( node.getStatus() == 1) {
					setIcon ( fileUncheckedIcon );
				}else if ( node.getStatus() == 2) {
					setIcon ( filePartialIcon );
				} else {
					setIcon ( fileCheckedIcon );
				}
			} else if ( node.getKind() == 1 ) {
				// Replace folder icon
				if ( node.getStatus() == 1) {
					setIcon ( folderUncheckedIcon );
				}else if ( node.getStatus() == 2) {
					setIcon ( folderPartialIcon );
				} else {
					setIcon ( folderCheckedIcon );
				}
			}else if (node.getKind() == 2 ) {
				if ( node.getStatus() == 1) {
					setIcon ( pluginUncheckedIcon );
				}else if ( node.getStatus() == 2) {
					setIcon ( pluginCheckedIconAlt );
				} else {
					setIcon ( pluginCheckedIcon );
				}				
			}

			// Set the foreground color only if there is no focus and row is not selected
			if ( !hasFocus && !selected ) {
				// Type 2 is checked separately, so it wins over the colours set for types 3 and 4.
				if ( node.getFileType() == 4 ) setForeground (Color.red);
				else if ( node.getFileType() == 3 ) setForeground (greenColor);
				if ( node.getFileType() == 2 ) setForeground (Color.blue);
			}

			// Flag 1 draws the label struck through; unflagged nodes get the plain default font
			// back, since the renderer is reused for every row.
			if ( node.hasFlag(1) ) {
				Map <TextAttribute, Object> temp = new Hashtable <TextAttribute, Object> ();
				temp.put(TextAttribute.STRIKETHROUGH, TextAttribute.STRIKETHROUGH_ON);
				setFont (getFont().deriveFont(temp));
			}else {
				setFont(defaultFont);
			}

		} else {
			// Nodes that are not FileTreeNode get the profile icon.
			setIcon(profileIcon);
			setFont(defaultFont);
		}
		return this;
	}
}
