/*
 * Mutable pair of package-visible int bounds, both starting at zero.
 */
package com.velronia.syncrify.client;

public final class IntRange {
	int lower = 0;
	int upper = 0;

	IntRange(){
	}
}
