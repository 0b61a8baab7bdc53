/*
 * Two package-visible int fields, both zero until callers set them.
 */
package com.velronia.syncrify.client;

public final class IntPair {
	int first = 0;
	int second = 0;

	IntPair() {
	}
}
