package com.velronia.syncrify.cache;

import java.util.HashMap;
import java.util.Map;

/**
 * Counts the protocol operations the server has completed, by operation code.
 */
public final class OperationStats {

	private static final OperationStats instance = new OperationStats();

	private final Map counts = new HashMap();

	public static OperationStats getInstance() {
		return instance;
	}

	public final synchronized void record(int operationCode) {
		Integer key = new Integer(operationCode);
		Long count = (Long) counts.get(key);
		counts.put(key, new Long(count == null ? 1 : count.longValue() + 1));
	}
}
