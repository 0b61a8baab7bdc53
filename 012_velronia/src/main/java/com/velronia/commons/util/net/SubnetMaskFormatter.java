package com.velronia.commons.util.net;

import com.velronia.commons.util.FormatUtil;

/**
 * Converts a bit mask to the base 256 equivalent. If the bit mask has a value of 24, the corresponding 
 * base 256 is 255.255.255.0.
 * 
 *     
 */
public final class SubnetMaskFormatter {

	/**
	 * Converts bitmask (e.g. 24) to dotted format (e.g. 255.255.255.0)
	 * 
	 * @param maskBits 24
	 * @return subnetMask 255.255.255.0
	 */
	public final String toDottedMask(int maskBits) {

		long mask = 0L;
		if (maskBits <= 32 && maskBits > 0) {
			mask = 0xffffffffL << (32 - maskBits);
			// Example: 24 gives 0xffffff00, which becomes "ffffff00" and then 255.255.255.0.
			mask = mask & 0xffffffffL;
		}

		if (mask == 0L) {
			return "0.0.0.0";
		}

		// Convert
		String hex = FormatUtil.padLeft(Long.toHexString(mask), 8, '0');
		if (hex.length() != 8) {
			return "0.0.0.0";
		}

		StringBuffer buff = new StringBuffer(20);
		buff.append(Integer.parseInt(hex.substring(0, 2), 16)).append(".").append(Integer.parseInt(hex.substring(2, 4), 16))
				.append(".").append(Integer.parseInt(hex.substring(4, 6), 16)).append(".").append(Integer.parseInt(hex.substring(6, 8), 16));
		return buff.toString();
	}

}
