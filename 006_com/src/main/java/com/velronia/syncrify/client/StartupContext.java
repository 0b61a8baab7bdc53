/*
 * Declares an empty public final class with no members beyond the implicit constructor.
 */
package com.velronia.syncrify.client;

public final class StartupContext {
}
