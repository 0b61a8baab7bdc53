package com.velronia.syncrify.client;

/**
 * Has no members.
 */
public final class ClientPlaceholder {

}
