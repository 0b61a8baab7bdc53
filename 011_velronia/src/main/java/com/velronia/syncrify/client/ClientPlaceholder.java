package com.velronia.syncrify.client;

/**
 * Has no members; nothing in these files references it.
 */
public final class ClientPlaceholder {

}
