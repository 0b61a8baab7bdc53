package com.velronia.circular;

import com.velronia.a.error.ConfigException;

/**
 * A fixed size byte buffer. Once it is full, new bytes overwrite the oldest ones.
 */ 
public final class CircularBuffer {

	private byte [] buffer;
	/**
	 * Slot for the next append; when full it also holds the oldest byte, so contents start here.
	 */
	private int writeIndex;
	/**
	 * Distinguishes an empty buffer from a full one, since writeIndex is 0 in both cases.
	 */
	private boolean full = false;
	private int capacity; 
	
	/**
	 * Constructs an empty circular array of the given size.
	 * @throws ConfigException if size is not greater than 0
	 */
	private CircularBuffer ( int size ) throws ConfigException {
		
		if ( size <= 0 )throw new ConfigException(
				"Size of a circular array must be greater than 0");
		
		capacity = size;
		buffer = new byte [size];
		writeIndex = 0;	//start writing at position 0
	}
	
	/**
	 * Constructs a new circular array of the given size and populates it with the given 
	 * data array. If data fills the whole array, the array is marked as full; otherwise 
	 * writing continues right after the copied data.  
	 * @throws ConfigException if size is not greater than 0 or data is longer than size
	 */
	public CircularBuffer (  int size, final byte [] data ) throws ConfigException  {
		this ( size );
		
		// A null data array throws NullPointerException here, before any length check.
		int dataLen = data.length;
		if( dataLen > size )throw new ConfigException(
				"Data length of the circular array is greater than provided size.");
		
		System.arraycopy( data, 0, buffer, 0, dataLen );
		// Exactly full data wraps the write position to 0, so the next append overwrites data[0],
		// the oldest byte.
		if( dataLen == size ){
			writeIndex = 0; //wrap around
			full = true;
		}else writeIndex = dataLen;
	}

	/**
	 * Separates the array contents in two segments, and give the segments their 
	 * natural order. If the data buffer carries 9,10,1,2,3,4,5,6,7,8 (writeIndex points at 1),
	 * the method prepares data array containing 1,2,3,4,5,6,7,8,9,10. 
	 */
	public final byte [] getContents ( ) {
		//Get the data array into arrangement
		byte [] result = new byte [size()];
		for ( int index = 0; index < result.length; index ++ ) {
			result[index] = buffer[getActualIndex( index )];
		}
		
		return result;
	}
	
	private int getActualIndex( int requestedIndex ) {
		int indx;
		// Only the upper bound is checked; callers pass indexes from 0 up to size() minus 1.
		if ( requestedIndex >= capacity ) throw new ArrayIndexOutOfBoundsException(
				"Index is greater than the array size");
		if ( !full ) indx = requestedIndex; //data starts at position 0
		else { //array is full, the oldest byte sits at writeIndex
			// Example with capacity 10 and writeIndex 8: logical index 1 maps to slot 9 and index
			// 2 wraps to slot 0.
			if ( writeIndex + requestedIndex < capacity ) indx = writeIndex + requestedIndex;
			else indx = writeIndex + requestedIndex - capacity;
		}
		return indx;
	}
	
	/**
	 * Returns the number of bytes currently held.
	 */
	public final int size ( ) {
		// Before the first wrap the bytes fill slots 0 to writeIndex minus 1, so writeIndex is the
		// count.
		return full ? capacity : writeIndex;
	}

	/**
	 * Appends a byte, overwriting the oldest one when the buffer is full.
	 */
	public final void append ( byte value ) {
		buffer[writeIndex] = value;
		writeIndex ++; //increment pointer
		if( writeIndex >= capacity ){ //wrap around
			writeIndex = 0;	//starting index
			full = true;
		}
	}
	
	/**
	 * Erases whatever has been put in the buffer before.
	 */
	public final void clear () {
		// A fresh array zeroes the old bytes rather than only resetting the counters.
		buffer = new byte[capacity];
		full = false;
		writeIndex = 0;
	}
	
}
