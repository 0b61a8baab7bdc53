package com.velronia.circular;

import java.io.Serializable;

/**
 * Marker interface. Implementing classes provide the actual implementation.
 * 
 */
public interface Checksum extends Serializable, Cloneable {

}
