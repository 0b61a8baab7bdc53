package com.velronia.commons.util;

/**
 * The outcome of an operation, handed to a ResultCallback.
 */
public final class OperationResult {
}
