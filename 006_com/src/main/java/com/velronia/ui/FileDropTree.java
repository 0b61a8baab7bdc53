package com.velronia.ui;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import javax.swing.JTree;
import javax.swing.tree.TreeModel;

/**
 * Allows files to be dropped over the JTree. Each dropped file is handed to the
 * FileDropListener.
 */ 
public final class FileDropTree 
	extends JTree 
    implements DragGestureListener, DropTargetListener {
	
	private DragSource dragSource;
	
	private FileDropListener listener;
	
	/**
	 * Constructs a JTree based on the given TreeModel. All files can be dropped over this panel.
	 */
    public FileDropTree(TreeModel model, FileDropListener listener) {
    	super ( model );
    	// Registers this tree as its own drop target; the DropTarget needs no reference kept to
    	// stay active.
    	new DropTarget(this, this);
        dragSource = DragSource.getDefaultDragSource(); 
        this.listener = listener;
        // The recognizer makes the tree a drag source, but dragGestureRecognized does nothing, so
        // no drag ever starts.
        dragSource.createDefaultDragGestureRecognizer( 
        	this, DnDConstants.ACTION_COPY_OR_MOVE, this); 
    } 
    
    // DropTargetListener interface method - What we do when drag is entered 
    public final void dragEnter(DropTargetDragEvent event) { 
    	// Accepts every drag over the tree; the flavor is checked only in drop.
    	event.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE); 
    } 

    // DropTargetListener interface method - What we do when drag is exited 
    public final void dragExit(DropTargetEvent event) { 
    } 

    // DropTargetListener interface method - What we do when drag is dragged 
    public final void dragOver(DropTargetDragEvent event) { 
    } 
    
    public final void drop(DropTargetDropEvent event) { 
    	try {
    		Transferable tr = event.getTransferable();
    		// Only file lists are taken; any other content is rejected without calling the
    		// listener.
    		if (tr.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) { 
    			// acceptDrop must come before getTransferData, or the data may not be available.
    			event.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE); 
    			// Get a useful list 
    			List fileList = (List) tr.getTransferData(DataFlavor.javaFileListFlavor); 
    			Iterator iterator = fileList.iterator(); 
    		  
    			// Hand each dropped file to the listener
    			while (iterator.hasNext()) { 
    				// If the listener throws a runtime exception, dropComplete is never called.
    				listener.handleFile ( (File) iterator.next()) ;
    			} 
    			
    			// If we made it this far, everything worked. 
    			event.getDropTargetContext().dropComplete(true); 
    		} else { 
    			event.rejectDrop(); 
    		}
    	} catch (IOException io) { 
    		io.printStackTrace(); 
    		event.rejectDrop(); 	
    	} catch (UnsupportedFlavorException ufe) { 
    		ufe.printStackTrace(); 
    		event.rejectDrop(); 
    	}  
    } 

    // DropTargetListener interface method - What we do when the drop action has changed 
    public final void dropActionChanged(DropTargetDragEvent event) {
    }

    // DragGestureListener interface method 
    public final void dragGestureRecognized(DragGestureEvent event) {
    }
}
