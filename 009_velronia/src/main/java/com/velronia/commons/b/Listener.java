package com.velronia.commons.b;

/**
 * Marker interface for listener implementations.
 */
public interface Listener {
}
