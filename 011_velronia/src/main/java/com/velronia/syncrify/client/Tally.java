/*
 * Two package-visible counters, total and done, both starting at zero.
 */
package com.velronia.syncrify.client;

public final class Tally {
	int total = 0;
	int done = 0;
	
	Tally(){
	}
}
