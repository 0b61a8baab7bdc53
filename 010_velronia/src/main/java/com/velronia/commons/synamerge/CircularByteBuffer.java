package com.velronia.commons.synamerge;

import com.velronia.commons.exception.InvalidInputException;

/**
 * Fixed size byte buffer, writing data to which will overwrite oldest entries
**/
public final class CircularByteBuffer {
	
	private byte [] buffer;
	private int writePos = 0;
	private int capacity;
	/**
	 * When full is true, writePos also marks the oldest byte, which is the logical index 0.
	 */
	private boolean full = false;	// will be true when writePos has reached the end of the circular array for the first time
	
	/**
	 * Capacity must be positive, or construction throws InvalidInputException.
	 */
	private CircularByteBuffer(int size) throws InvalidInputException {
		if(size <= 0) {
			throw new InvalidInputException("Size of a circular array must be greater than 0");
		}
		capacity = size;
		buffer = new byte[size];
		writePos = 0;	// Next write will be at this position 
	}
	
	
	/**
	 * Creates a circular buffer having a fixed capacity and containing a finite size data 
	 * @param size Buffer's capacity
	 * @param data Data to be added to the buffer
	 * @throws InvalidInputException
	 */
	public CircularByteBuffer(int size, byte [] data) throws InvalidInputException {
		this(size);
		
		final int len = data.length;
		// Initial data may not exceed capacity. Data of exactly capacity length starts the buffer
		// full, with the oldest byte at position 0.
		if (len > size) {
			throw new InvalidInputException("Data length of the circular array is greater than provided size.");
		}
		
		// Copy the provided buffer into this one's buffer array
		System.arraycopy(data, 0, buffer, 0, len);
		
		if(len == size)   {
			// Now next position to write to (which should be the first position in this case)
			writePos = 0;
			full = true;
		} else {
			// Next position to write to (aka, next empty position)
			writePos = len;
		}
	}
	
	
	
	/**
	 * Returns a byte array containing data in the buffer array starting from the first index into this array.
	 * The logical and real index are different for this array.
	 * @return Byte array containing data starting with 0-th index
	 */
	public final byte[] toArray() {
		// Calculate final array size.
		byte [] finalData = new byte[size()];
		
		for(int i=0; i< finalData.length; i++) {
			finalData[i] = buffer[getPosition(i)];
		}
		
		return finalData;
	}
	
	
	
	/**
	 * If the array has wrapped up, then the size will be equal to the capacity of the array (length). If arrays 
	 * have not been wrapped up, then the size will be equal to the writePos (because array's readPos starts with 0)
	 */
	public final int size() {
		if(full) {
			// This will get executed only when array has wrapped up
			return capacity;
		}
		return writePos;
	}
	
	
	
	/**
	 * Appends a Byte to this array. If array is full, it starts replacing its oldest
	 * entry.
	 * @param b byte to be appended to this array.
	 */
	public final void append(byte b) {
		buffer[writePos] = b;
		writePos++;
		// Check for wrap up
		if(writePos >= capacity) {
			writePos = 0;	// writePos will now be set to the front of the array
			full = true;
		}
	}
	
	
	/**
	 * Logically, this method maps an index into this array to a real index so that the user will find
	 * the array to be starting with the logical index
	 * @param index logical index
	 * @return real index into this array
	 */
	private int getPosition(int index) {
		if(index >= capacity) {
			throw new ArrayIndexOutOfBoundsException("Index is greater than the array size");
		}
		
		if(full == false ) {
			// This means that the array has not wrapped up yet
			return index;
		}
		
		// Once full, logical index i maps to (writePos + i) mod capacity. For example, with
		// capacity 4 and writePos 3, index 2 maps to 1.
		if(writePos + index < capacity) { 
			// This position is within this array
			return writePos + index;
		} 

		// This position is outside this array, so we need to bring it back again
		return writePos + index - capacity;
	}



	/**
	 * A fresh zeroed array replaces the old one, so the buffer is logically empty and size()
	 * returns 0 until bytes are appended.
	 */
	public final void reset() {
		buffer = new byte[capacity];
		full = false;
		writePos = 0;
	}
	
	
}
