package com.velronia.syncrify.support;

/**
 * Empty type; instances are returned as users by the sample user manager.
 */
public final class Placeholder {
}
