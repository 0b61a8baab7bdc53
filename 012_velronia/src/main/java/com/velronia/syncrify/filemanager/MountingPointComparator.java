/*
 * Orders MountingPoint objects by friendly name without regard to case, for sorting the array from
 * getMountingPoints. The manager passed to the constructor is not kept.
 */
package com.velronia.syncrify.filemanager;

import com.velronia.ajaxfe.client.MountingPoint;

import java.util.Comparator;

/**
 * Sorts mounting points by friendly name, ignoring case.
 */
final class MountingPointComparator implements Comparator {
	MountingPointComparator(EncryptedFileManager manager) {
	}

	@Override
	public final int compare(Object mpH1, Object mpH2) {	
		MountingPoint mountPointHolder = (MountingPoint)mpH1;
		MountingPoint mountPointHolder2 = (MountingPoint)mpH2;
		return mountPointHolder.getFriendlyName().toLowerCase().compareTo(mountPointHolder2.getFriendlyName().toLowerCase());
	}
}
