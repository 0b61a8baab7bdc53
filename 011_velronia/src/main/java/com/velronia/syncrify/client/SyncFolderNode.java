package com.velronia.syncrify.client;

import javax.swing.tree.DefaultMutableTreeNode;

import com.velronia.common.util.log.ErrorLogger;

/**
 * <p>Subclass of DefaultMutableTreeNode. It keeps track of the check state.
 * <p>Partial state values can be:
 * <li> 0 - drawn as checked
 * <li> 1 - drawn as unchecked
 * <li> 2 - at least one subnode is counted (partial)
 */
public final class SyncFolderNode extends DefaultMutableTreeNode 
{
	/**
	 * When true, the node is drawn with the file icons instead of the folder icons.
	 */
	private boolean checked;

	/**
	 * The state returned while no subnode is counted: 0 or 1.
	 */
	private int partialState = 0;
	
	/**
	 * How many subordinate checked nodes exist. 
	 * <p>If it is positive, the node is shown as partial.
	 */
	private int count;

	/**
	 * Create an empty node.
	 */
	public SyncFolderNode() 
	{
		super();
	}

	/**
	 * Create a node with the given user object.
	 * @param userObject
	 */
	public SyncFolderNode(Object userObject) 
	{
		super(userObject);
	}
	
	/**
	 * Decrement the counter of subnodes that are checked.
	 * @param value
	 */
	public final void decrementCount(int value) 
	{
		// Subtracts the full value; a result below zero is logged by getPartialState().
		count -= value;
	}
	
	/**
	 * Get the partial state of the node.
	 * @return 2 while the count is positive, otherwise the stored state
	 */
	public final int getPartialState()
	{
		// If this is partial selection, then the count has to be > 0.
		if( count > 0 )
			return 2;
		else if( count < 0 )
			ErrorLogger.log(ErrorLogger.WARN, this, "Partial count went negative.");		
		// With count zero or below, the stored 0 or 1 is returned even after a negative-count log.
		return partialState;
	}

	/**
	 * Get the number of subnodes under this node that are checked. 
	 * @return
	 */
	public final int getCount() 
	{
		return count;
	}
	
	/**
	 * Increment the number of subnodes under this node that are checked by the given value.
	 * @param value
	 */
	public final void incrementCount(int value) 
	{
		count += value;
	}

	/**
	 * Check whether the node uses the file icons.
	 * @return
	 */
	public final boolean isChecked() 
	{
		return checked;
	}
	
	/**
	 * Reset the count to empty (zero). 
	 */
	public final void resetCount() 
	{
		// After a reset the stored partialState decides the icon again.
		this.count = 0;
	}	

	/**
	 * Set whether the node uses the file icons.
	 * @param checked
	 */
	public final void setChecked(boolean checked) 
	{
		this.checked = checked;
	}

	/**
	 * Set the partial state.
	 * @param state
	 */
	public final void setPartialState(int state) 
	{
		partialState = state;
	}
	
	/**
	 * Toggle the state from 0 to 1 and vice versa, unless subnodes are counted.
	 */
	public final void togglePartialState() 
	{
		// While subnodes are counted the toggle is ignored; a stored state other than 0 or 1 is
		// left unchanged.
		if( count > 0 )
			return;
		else if(partialState == 0)
			partialState = 1;
		else if(partialState == 1)
			partialState = 0;
	}
}
