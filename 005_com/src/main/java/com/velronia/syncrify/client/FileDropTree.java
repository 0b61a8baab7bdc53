package com.velronia.syncrify.client;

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
import java.util.List;

import javax.swing.JTree;
import javax.swing.tree.TreeModel;

/**
 * A JTree that has the ability to get dropped files. It does this by implementing
 * DragGestureListener and DropTargetListener.
 */
public final class FileDropTree extends JTree implements DragGestureListener, DropTargetListener {
	
	private DragSource	dragSource;
	private FileHandler fileHandler;

	
	
	/**
	 * Create the JTree with given TreeModel and waits for drop events and handle all files using the given FileHandler.
	 * @param tm
	 * @param fileHandler
	 */
	public FileDropTree(TreeModel tm, FileHandler fileHandler) {
		super(tm);
		// Registering this component as its own drop target makes the drop callbacks below fire.
		new DropTarget(this, this);	// Add DropTarget listener to this component
		dragSource = DragSource.getDefaultDragSource();
		this.fileHandler = fileHandler;
		// The gesture recognizer is set up, but drag gestures starting in this tree are ignored by
		// the empty handler.
		dragSource.createDefaultDragGestureRecognizer(this, DnDConstants.ACTION_MOVE | DnDConstants.ACTION_COPY, this);
	}

	@Override
	public void dragEnter(DropTargetDragEvent dtde) {
		// Accepts both move and copy on entry, whatever the content; the content type is only
		// checked at drop time.
		dtde.acceptDrag(DnDConstants.ACTION_MOVE | DnDConstants.ACTION_COPY);
	}

	@Override
	public void dragExit(DropTargetEvent dte) {
	}

	@Override
	public void dragOver(DropTargetDragEvent dtde) {
	}

	@Override
	public void drop(DropTargetDropEvent dtde) {
		try {
			Transferable tr = dtde.getTransferable();
			// Only lists of files are taken; any other content is rejected.
			if (tr.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
				dtde.acceptDrop(DnDConstants.ACTION_MOVE | DnDConstants.ACTION_COPY);
				List<?> list = (List<?>) tr.getTransferData(DataFlavor.javaFileListFlavor);
				for (Object o : list) {
					// Each dropped file goes to the handler in order; an exception thrown by the
					// handler is not caught here.
					fileHandler.handleFile( (File) o);
				}
				// Reports success so the drag source can finish its part of the move or copy.
				dtde.getDropTargetContext().dropComplete(true);
			} else {
				System.err.println("Rejected");
				dtde.rejectDrop();
			}
		} 
		catch (IOException io) { 
			io.printStackTrace();
			// Rejection follows a failed read so the drop does not stay pending.
			dtde.rejectDrop();
		} 
		catch (UnsupportedFlavorException ufe) {
			ufe.printStackTrace();
			dtde.rejectDrop();
		}
	}

	@Override
	public void dropActionChanged(DropTargetDragEvent dtde) {
	}

	@Override
	public void dragGestureRecognized(DragGestureEvent dge) {
    }
}
