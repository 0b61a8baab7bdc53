/*
 * Draws each row of a Swing tree. Rows that hold a FileTreeNode get an icon chosen from the node's
 * kind and display state, and a text colour chosen from selection and status; any other value gets
 * the profile icon. The icons are static, so the first constructor call loads them from the class
 * path and every instance shares them.
 */
package com.velronia.syncrify.client;

import java.awt.Color;
import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

import com.velronia.logging.Logger2;

public final class FileTreeCellRenderer extends DefaultTreeCellRenderer 
  {
  private static ImageIcon folderUncheckedIcon = null;
  private static ImageIcon folderCheckedIcon = null;
  private static ImageIcon folderPartialIcon = null;
  private static ImageIcon fileCheckedIcon = null;
  private static ImageIcon fileUncheckedIcon = null;
  private static ImageIcon filePartialIcon = null;

  private static ImageIcon profileIcon = null;

  private static ImageIcon pluginCheckedIcon = null;
  private static ImageIcon pluginUncheckedIcon = null;
  private static ImageIcon pluginSelectedIcon = null;

  private static Color     greenColor = new Color(0, 128, 0);
    
  public FileTreeCellRenderer() 
    {
    // Loading runs only while the first icon is still null; any exception is logged, and whatever
    // icons were loaded before it are kept.
    if (folderUncheckedIcon == null)
      {
      try
        {
        String folderUnChecked = "images/folderUnChecked.gif";
        folderUncheckedIcon     = new ImageIcon(ClassLoader.getSystemResource(folderUnChecked));

        String folderChecked = "images/folderChecked.gif";
        folderCheckedIcon     = new ImageIcon(ClassLoader.getSystemResource(folderChecked));

        String fileChecked = "images/fileChecked.gif";
        fileCheckedIcon     = new ImageIcon(ClassLoader.getSystemResource(fileChecked));
    
        String fileUnchecked = "images/fileUnchecked.gif";
        fileUncheckedIcon     = new ImageIcon(ClassLoader.getSystemResource(fileUnchecked));

        String folderPartial = "images/folderPartial.gif";
        folderPartialIcon     = new ImageIcon(ClassLoader.getSystemResource(folderPartial));

        String filePartial = "images/filePartial.gif";
        filePartialIcon     = new ImageIcon(ClassLoader.getSystemResource(filePartial));
      
        // Plugin icons
        String pluginChecked = "images/pluginChecked.gif";
        pluginCheckedIcon  = new ImageIcon(ClassLoader.getSystemResource(pluginChecked));

        String pluginUnChecked = "images/pluginUnchecked.gif";
        pluginUncheckedIcon  = new ImageIcon(ClassLoader.getSystemResource(pluginUnChecked));

        String pluginSelected = "images/pluginChecked.gif";
        pluginSelectedIcon  = new ImageIcon(ClassLoader.getSystemResource(pluginSelected));
      
        String profile = "images/profile.gif";
        profileIcon       = new ImageIcon(ClassLoader.getSystemResource(profile));
        }
      catch (Exception e)
        {
        Logger2.log(Logger2.ERROR, this, e.getMessage(), e);
        }
      }
    }    
    
  @Override
  public final Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel,
    boolean expanded, boolean leaf, int row, boolean hasFocus) 
    {
    // The superclass sets the text and default look first; the icon and colour set below override
    // it.
    super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row,
        hasFocus);
    // The same component is returned for every row, so the foreground must be set on both
    // branches, or a previous row's colour would carry over.
    if (hasFocus || sel) 
      {
      setForeground(Color.white);
      } 
    else 
      {
      setForeground(Color.black);
      }
    // For example, an unselected node of kind 1 with display state 2 and status 4 gets the partial
    // folder icon and red text.
    if (value instanceof FileTreeNode) 
      {
      FileTreeNode node = (FileTreeNode) value;

      // Kind: 0 file, 1 folder, 2 plugin; state: 1 unchecked, 2 partial, otherwise checked
      if (node.getKind() == 0 )
        {
        if (node.getDisplayState() == 1) 
          setIcon(fileUncheckedIcon);
        else if (node.getDisplayState() == 2) 
          setIcon(filePartialIcon);
        else 
          setIcon(fileCheckedIcon);
        }
      else if (node.getKind() == 1)
        {
        if (node.getDisplayState() == 1) 
          setIcon(folderUncheckedIcon);
        else if (node.getDisplayState() == 2) 
          setIcon(folderPartialIcon);
        else 
          setIcon(folderCheckedIcon);
        }
      else if (node.getKind() == 2)
        {
        // For a plugin, display state 2 shows pluginSelectedIcon. A kind other than 0, 1 or 2
        // skips all three branches and keeps the icon set by the superclass.
        if (node.getDisplayState() == 1) 
          setIcon(pluginUncheckedIcon);
        else if (node.getDisplayState() == 2) 
          setIcon(pluginSelectedIcon);
        else 
          setIcon(pluginCheckedIcon);
        }
      
      // Status colours apply only to unselected, unfocused rows, so they never replace the white
      // text of a selected row; statuses other than 2, 3 and 4 stay black.
      if (!hasFocus && !sel) 
        {
        if (node.getStatus() == 4)
          setForeground(Color.red);
        else if (node.getStatus() == 3)
          setForeground(greenColor);

        if (node.getStatus() == 2)
          setForeground(Color.blue);
        }
      } 
    else 
      {
      // Any value that is not a FileTreeNode gets the profile icon.
      setIcon(profileIcon);
      }

    return this;
    }
  }
