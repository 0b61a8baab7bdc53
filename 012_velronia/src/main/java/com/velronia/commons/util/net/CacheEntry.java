/*
 * Mutable entry for one cached DNS name, holding a single value, a target and a growing list of
 * values that DnsRecordCache fills in; toString returns the name.
 */
package com.velronia.commons.util.net;

import java.util.ArrayList;
import java.util.List;

public final class CacheEntry {
	
	@SuppressWarnings("unused")
	private String name;
	@SuppressWarnings("unused")
	private String value;
	@SuppressWarnings("unused")
	private String target;
	@SuppressWarnings("unused")
	private List values;

	public CacheEntry(String name) {
		this.name = name;
		this.value = null;
		// The list starts empty and grows with each addValue, and duplicate values are kept.
		this.values = new ArrayList(10);
	}

	public final void addValue(String value) {
		values.add(value);
	}

	public final void setValue(String value) {
		this.value = value;
	}

	public final void setTarget(String target) {
		this.target = target;
	}

	public final String toString() {
		return name;
	}
	
}
