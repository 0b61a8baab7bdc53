package com.velronia.commons.util;

/**
 * This is an entry in the Token registry. It holds the time at which the
 * token was created.
 *
 */
final class TokenEntry {

    /**
     * Milliseconds since the epoch, set from System.currentTimeMillis when the token is created.
     */
    long timestamp;
}
