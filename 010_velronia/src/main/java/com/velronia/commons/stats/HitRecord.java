/*
 * Formats a summary of one entry's hits as fixed text: a zero hit count, the formatted date for
 * time 0 as first and last encounter, and source 0.
 */
package com.velronia.commons.stats;

import com.velronia.commons.util.GenericUtils;

/**
 * Describes the hits recorded for one entry.
 */
public final class HitRecord
{


	@Override
	public final String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("Hits: ")
			.append("0")
			.append(", first encounter: ")
			.append(GenericUtils.formatDate(0L))
			.append(", last encounter: ");
		sb.append(GenericUtils.formatDate(0L))
			.append(", source = ")
			.append(0);
		return sb.toString();
	}
}
