package com.velronia.util.buffers;

import com.velronia.common.exceptions.BufferException;

/**
 * This class implements a circular byte array.  For example, if the
 * capacity is 4, it can hold 4 bytes at the most.  Values are added
 * starting at index[0].  When it is full and a new value is provided to
 * the add method, the oldest value is overwritten, starting again at
 * index[0], then index[1] and so on.  This implies that the old values
 * are replaced with the new ones.
 *  
 * get(0) returns the oldest value in the storage.
 */
public class CircularBuffer {
	/** Size of the circular buffer */
	private int capacity;

	/** Cirular array of values */
	private byte[] data;
	
	/** indicates start of the array */
	private int head;  
	
	/** indicates whether the array has ran once through */
	private boolean full;

	/**
	  Default constructor
	 */
	public CircularBuffer() { }
	
	/**
	  Constructor only initializes the instance variables.
	  @param size Size of the circular buffer
	  
	 */
	public CircularBuffer (int size) throws BufferException {
	    full = false;
	    // Sizes of zero or less are rejected before any array is made.
	    if (size <= 0) {
	      throw new BufferException("Size of a circular array must be greater than 0");
	    }
	    capacity = size;
    	data = new byte[size];
    	head = 0;
	}

	/**
	  Constructor.  Loads the byte array into the internal array.
	  @param size Size of the circular buffer
	  @param bytes Byte array that needs to be loaded.  Length of 
	   bytes must not be greater than the size of the buffer.
	 */
	public CircularBuffer (int size, byte[] bytes) throws BufferException {
	    this(size);
    	// bytes must not be null.
    	int dataLength = bytes.length; 
    	if (dataLength > size) {
	    		throw new BufferException("Data length of the circular array is greater than provided size.");
	    	}
	    	System.arraycopy(bytes, 0, data, 0, dataLength);
	    	// An exact fill wraps head to 0 and marks the buffer full, as add would.
	    	if (dataLength == size) {
	    		head = 0;
	    		full = true;
	    }
	    else {
    		head = dataLength;	    		
	    }
	}
	
	/**
	  Returns the value at the specified index.
	 */
	public byte get(int index) {
    	if (index >= capacity) {
      		throw new ArrayIndexOutOfBoundsException("Index is greater than the array size");
    	}
    	// Capacity 4 after adding 1 to 5: data is [5,2,3,4] and head is 1, so get(0) reads
    	// data[1], which is 2, the oldest.
    	return data[full ? (head + index < capacity ? head + index : head + index - capacity) : index] ;
	}
	
	/**
	  Returns a copy of internal array but only upto size() elements.
	 */
	public byte[] toArray() {
		byte[] byts = new byte[size()];
		for (int i = 0; i < byts.length; i++) {
			byts[i] = get(i);
		}
		return byts;
	}

	/**	  
	  Returns the actual size of the internal data buffer
	 */
	public int size() {
		return full ? capacity : head;
	}
	
	/**
	  Adds the element to the buffer. If the buffer is full, then
	  it starts to overwrite the older values with the new ones.
	 */
	public void add(byte add) {
    	// The default constructor leaves data null, so add then throws NullPointerException.
    	data[head++] = add;
    	if (head >= capacity) {
        	head = 0;
        	full = true;
    	}
  	}

	/**
	  Clears the internal array.  Resets all the values to 0 and
	  the pointer still points to the index[0].
	 */
	public void clear() {
	    // A fresh array is all zeros, which also releases the old contents.
	    data = new byte[capacity];
	    full = false;
	    head = 0;
	}
	
}
