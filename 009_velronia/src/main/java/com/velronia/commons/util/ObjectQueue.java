package com.velronia.commons.util;

import com.velronia.commons.exception.VelroniaRuntimeException;

import java.util.LinkedList;
import java.util.ListIterator;

/**
 * This object will accept items and make them avilable using the <code>dequeue</code> method.
 * Also a ListIterator is made available for folks who do not want to deque these items.
 * 
 * 
 */

public final class ObjectQueue {

	/**
	 * This is the list of items 
	 */
	private LinkedList items = new LinkedList();
	
	/**
	 * Construct aqueue 
	 */
	public ObjectQueue() {
		super();
	}

	/**
	 * Return a ListIterator for the queue list. 
	 */
	public final ListIterator iterator() {
		// The iterator is not synchronized, and changing the queue while it is in use may throw
		// ConcurrentModificationException.
		return items.listIterator();
	}
	
	/**
	 * @return true if there are no items in the queue (and the iterator)
	 */
	public final boolean isEmpty() {
		// Not synchronized, so the result may already be stale when the caller checks it against
		// dequeue.
		if (items.size() == 0) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Removes and returns the first item in the queue.
	 * Throws a VelroniaRuntimeException if the queue is empty.
	 * 
	 * @see #enqueue(Object)
	 */
	synchronized final public Object dequeue() {
        if (items.size() == 0) {
            // An empty queue throws instead of returning null, so callers check isEmpty or catch
            // the exception.
            throw new VelroniaRuntimeException("Queue is empty");
        }
       return items.removeFirst();
	}
	
	/**
	 * @return The current queue size
	 */
	synchronized final public int enqueue(Object o) {
		items.add(o);
		// Returns the size after adding, so 1 means the queue was empty before.
		return items.size();
	}

}
