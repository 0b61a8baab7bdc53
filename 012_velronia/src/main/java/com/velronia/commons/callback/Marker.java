package com.velronia.commons.callback;

/**
 * Marker interface without any members.
 *
 * DO NOT USE
 */
public interface Marker {
}//Marker
