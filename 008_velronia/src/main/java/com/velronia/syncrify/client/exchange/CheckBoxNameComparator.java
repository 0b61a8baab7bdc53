/*
 * Orders restore-list check boxes by their label text, ignoring case.
 */
package com.velronia.syncrify.client.exchange;

import java.util.Comparator;

import javax.swing.JCheckBox;

final class CheckBoxNameComparator implements Comparator {

	public CheckBoxNameComparator( ExchangeRestoreDialog dialog) {

	}

	public final int compare(Object o1, Object o2) {

		JCheckBox f1 = (JCheckBox)o1;
		JCheckBox f2 = (JCheckBox)o2;

		// For example, "archive.pst" sorts before "Mail.pst" because both are lowercased first.
		return f1.getText().toLowerCase().compareTo(f2.getText().toLowerCase());
	}

}
