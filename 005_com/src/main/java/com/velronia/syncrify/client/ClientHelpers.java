/*
 * Declares an empty public class with no fields or methods.
 */
package com.velronia.syncrify.client;

public final class ClientHelpers {
}
