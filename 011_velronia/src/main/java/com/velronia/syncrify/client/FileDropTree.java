/*
 * Tree component that receives files dropped onto it and passes each one to a FileHandler. The
 * constructor registers the tree both as its own drop target and as a drag gesture listener. The
 * gesture callback and most drag callbacks are empty, so in practice it works only as a drop
 * receiver. A drop is accepted only if it carries a Java file list; any other data is rejected.
 */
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
import java.util.Iterator;
import java.util.List;

import javax.swing.JTree;
import javax.swing.tree.TreeModel;

public final class FileDropTree extends JTree implements DragGestureListener, DropTargetListener {
	
	/** Interface to handle the event of receiving a file */
	private FileHandler fileHandler;
	private DragSource dragSource;

	/** 
	 * Creates an instance of drop tree
	 * @param model Model to use
	 * @param fileHandler The handle for a file
	 */
	public FileDropTree(TreeModel model, FileHandler fileHandler) {
		super(model);
		// Building the DropTarget attaches it to this component, so the local reference is not
		// needed afterwards.
		@SuppressWarnings("unused")
		DropTarget dropTarget = new DropTarget(this, this);
		dragSource = DragSource.getDefaultDragSource();
		this.fileHandler = fileHandler; 
		dragSource.createDefaultDragGestureRecognizer(this, DnDConstants.ACTION_COPY_OR_MOVE, this);
	}

	@Override
	public void dragEnter(DropTargetDragEvent dtde) {
		// Accepting copy or move as soon as the drag enters signals that a drop is allowed
		// anywhere on the tree.
		dtde.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);
	}

	@Override
	public void dragExit(DropTargetEvent dte) {
	}

	@Override
	public void dragOver(DropTargetDragEvent dtde) {
	}

	/**
	 * Passes each dropped file to the file handler
	 */
	@SuppressWarnings("rawtypes")
	@Override
	public void drop(DropTargetDropEvent dtde) {
		try {
			Transferable tr = dtde.getTransferable();
			// Only the platform file list flavor is handled, and acceptDrop is called before
			// getTransferData reads the list.
			if (tr.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
				dtde.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
				List fileList = (List) tr.getTransferData(DataFlavor.javaFileListFlavor);
				Iterator files = fileList.iterator();
				while (files.hasNext()) {
					File file = (File) files.next();
					this.fileHandler.handleFile(file);
				}
				// Completion is reported only after the loop has given every dropped file to the
				// handler.
				dtde.getDropTargetContext().dropComplete(true);
			} else {
				System.err.println("Rejected");
				dtde.rejectDrop();
			}
		} catch (IOException io) {
			io.printStackTrace();
			dtde.rejectDrop();
		} catch (UnsupportedFlavorException ufe) {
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
