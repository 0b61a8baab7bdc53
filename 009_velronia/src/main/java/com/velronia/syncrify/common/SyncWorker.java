/*
 * Declares an empty class with no fields or methods.
 */
package com.velronia.syncrify.common;

public class SyncWorker {
}
