/*
 * Turns a prefix length into a dotted-quad netmask string.
 */
package com.velronia.commons.util.net;

import com.velronia.commons.util.GenericUtils;

public final class SubnetMask {

	/**
	 * Returns the netmask with num leading one bits, e.g. 24 gives 255.255.255.0.
	 * Values outside 1..32 give 0.0.0.0.
	 */
	public final String getNetmask(int num) {
		if (num > 32 || num <= 0) return "0.0.0.0";
		// For 20, the shift by 12 gives 0xFFFFFFFF000, and the mask below keeps the low 32 bits,
		// 0xFFFFF000.
		long mask = 4294967295L << (32-num);  // 4294967295 = 255.255.255.255
		mask = mask & 4294967295L;
		String s = GenericUtils.padLeft(Long.toHexString(mask), 8, '0');
		if (s.length() != 8) return "0.0.0.0";
		StringBuffer buf = new StringBuffer(20);
		// Each pair of hex digits forms one octet, so "fffff000" reads as 255.255.240.0.
		buf.append(Integer.parseInt(s.substring(0, 2),16)).append(".");
		buf.append(Integer.parseInt(s.substring(2, 4),16)).append(".");
		buf.append(Integer.parseInt(s.substring(4, 6),16)).append(".");
		buf.append(Integer.parseInt(s.substring(6, 8),16));
		return buf.toString();
	}

}
