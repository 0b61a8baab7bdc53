package com.velronia.commons.util;

import java.util.Hashtable;

/**
 * This registry hands out tokens and keeps an entry for each of them
 * until it is removed.
 *
 */
public final class TokenRegistry {

    /**
     * The single instance is created lazily on first use and kept for the life of the class.
     */
    private static TokenRegistry instance = null;
    private Hashtable registry = new Hashtable(599);

    private TokenRegistry() {
    }

    public static TokenRegistry getInstance() {
        if (instance == null) {
            instance = new TokenRegistry();
        }
        return instance;
    }

    /**
     * Creates a new token made of the current time and a random number and
     * registers it.
     *
     * @return Token, or an empty string if <code>test</code> is null
     */
    final public String createToken(String test, boolean isUpdate) {

        if (test == null) {
            return "";
        }
        TokenEntry tokenEntry = new TokenEntry();
        tokenEntry.timestamp = System.currentTimeMillis();
        // The token is the creation time in milliseconds, a dash and a random number, so two calls
        // in the same millisecond can produce the same token and the later put replaces the
        // earlier entry.
        String token = "" + tokenEntry.timestamp + "-" + GenericUtils.randomInt(0, 100000);
        registry.put(token, tokenEntry);
        return token;
    }

    final public void removeToken(String token) {
        // A null token is ignored, since Hashtable does not accept null keys.
        if (token == null) {
            return;
        }
        registry.remove(token);
    }

}
