package com.velronia.syncrify.client;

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

import logging.Logger;

/**
 * Each call returns this same label, so every property that varies by node (icon, colour, font)
 * must be set on every call, or the previous row's value carries over.
 */
public final class SyncTreeCellRenderer extends DefaultTreeCellRenderer { 
	
	/** An icon depicting an unchecked folder **/ 
	private static ImageIcon folderUnchecked = null;
	
	/** An icon depicting a checked (highlighted) folder **/ 
	private static ImageIcon folderChecked = null;

	private static ImageIcon folderPartial  = null;

	/** An icon depicting a checked (highlighted) file **/ 
	private static ImageIcon fileChecked  = null;
	private static ImageIcon fileUnchecked  = null;
	
	/** An icon depicting a partially selected file **/ 
	private static ImageIcon filePartial  = null;

	/** An icon depicting a Profile (root of tree)**/ 
	private static ImageIcon profileIcon  = null;
	
	/** An icon depicting a checked (highlighted) Plugin**/ 
	private static ImageIcon pluginChecked  = null;
	
	/** An icon depicting a UnChecked (non-highlighted) Plugin**/ 
	private static ImageIcon pluginUnchecked  = null;

	/** An icon depicting a Partial Selected Plugin**/ 
	private static ImageIcon pluginPartial  = null;

	private static Color greenColor = new Color(0,128,0);

	/** This is the default (plain) font of tree nodes **/
	private static Font baseFont = null;

	/**
	 * Constructor ... initialize if needed
	 */
	public SyncTreeCellRenderer () {
		
		// The icons are static and loaded once, by the first instance. Later constructors reload
		// only while folderUnchecked is still null.
		if (folderUnchecked  == null) {
			try {
				folderUnchecked = new ImageIcon(loadImage("images/folderUnChecked.gif")); 
				folderChecked = new ImageIcon(loadImage("images/folderChecked.gif"));
				fileChecked = new ImageIcon(loadImage("images/fileChecked.gif"));
				fileUnchecked = new ImageIcon(loadImage("images/fileUnchecked.gif"));
				
				folderPartial = new ImageIcon(loadImage("images/folderPartial.gif"));
				filePartial = new ImageIcon(loadImage("images/filePartial.gif"));

				pluginChecked = new ImageIcon(loadImage("images/pluginChecked.gif"));
				pluginUnchecked = new ImageIcon(loadImage("images/pluginUnchecked.gif"));
				pluginPartial = new ImageIcon(loadImage("images/pluginChecked.gif"));
				
				profileIcon = new ImageIcon(loadImage("images/profile.gif"));
			} catch (Exception ex) {
				// A failed load is only logged; any icon not yet loaded stays null and renders
				// with no image.
				Logger.log(40000, this, ex.getMessage(), ex); 
			}
		}
	}

	/**
	 * Looks for the path relative to the working directory first, so an image there overrides the
	 * one bundled on the class path. Returns null if neither exists.
	 */
	private URL loadImage(String path) {
		
		// Look for the image on the file system first
		File imageFile;
		if ((imageFile = new File (path)).exists()) {
			try {
				return imageFile.toURI().toURL(); 
			} catch (Throwable e) {
				// Fall back to the class path
			}
		}
		
		// A class path miss yields null, and new ImageIcon then fails in the caller's try block.
		return this.getClass().getClassLoader().getResource(path); 
	}
	
	/**
	 * Called to retrieve the JLabel component modified by this function with an appropriate icon and text.
	 */
	@Override
	public final Component getTreeCellRendererComponent(JTree tree, Object value,
			boolean sel, boolean expanded, boolean leaf, int row,
			boolean hasFocus) {
		// The superclass sets the text, default icons and colours; everything below overrides
		// those per node.
		super.getTreeCellRendererComponent(tree, value,	sel, expanded, leaf, row, hasFocus);
		
		// This sets the default for every row; the colour codes below may replace it only on rows
		// that are neither selected nor focused.
		if (!hasFocus && !sel) setForeground(Color.black);
		else setForeground(Color.white);

		// Initialize the baseFont if this is the first time 
		if (baseFont == null) baseFont = getFont().deriveFont(Font.PLAIN); 
		
		if (value instanceof FileTreeNode) {
			FileTreeNode node = (FileTreeNode) value;  
			
			// 0 = file, 1 = folder, 2 = plugin
			if (node.getStatus() == 0) {
				
				if (node.getKind() == 1){
					setIcon(fileUnchecked);
				} else if (node.getKind() == 2) {
					setIcon(filePartial);
				} else {
					setIcon(fileChecked); 
				}
				
			} else if (node.getStatus() == 1) {
				
				if (node.getKind() == 1){
					setIcon(folderUnchecked);
				} else if (node.getKind() == 2) {
					setIcon(folderPartial); 
				} else {
					setIcon(folderChecked);
				}
				
			} else if (node.getStatus() == 2) {
				
				if (node.getKind() == 1){
					setIcon(pluginUnchecked);
				} else if (node.getKind() == 2) {
					setIcon(pluginPartial); 
				} else {
					setIcon(pluginChecked);
				}
				
			}
			
			// Colour codes 4, 3 and 2 map to red, green and blue; any other code keeps black.
			if (!hasFocus && !sel) {
				
				// If this is a syncNode then work on text 
				if (node.getFileType() == 4) {
					setForeground(Color.red);
				} else if (node.getFileType() == 3)  {
					setForeground(greenColor);
				}
				
				// A separate check from the chain above, but the codes differ, so only one colour
				// applies.
				if (node.getFileType() == 2)  {
					setForeground(Color.blue);
				}
			}
			
			// Strike through the node if flag 1 is set 
			if (node.hasFlag(1)) {
				
				// The struck-through font is derived from the current font, not from baseFont, and
				// is rebuilt on every call.
				Map<TextAttribute, Object> fontAttributes = new Hashtable<TextAttribute, Object>();
				fontAttributes.put (TextAttribute.STRIKETHROUGH, TextAttribute.STRIKETHROUGH_ON);				
				setFont(getFont().deriveFont(fontAttributes));
				
			} else {
				
				// Reset explicitly, because the shared label may still hold the strikethrough font
				// from the previous row.
				setFont(baseFont);
			}

		} else {
			
			// This has to be a profile 
			setIcon(profileIcon);
			// Non-FileTreeNode values also get the plain font reset, for the same reason.
			setFont(baseFont);
		}

		return this;
	}
}
