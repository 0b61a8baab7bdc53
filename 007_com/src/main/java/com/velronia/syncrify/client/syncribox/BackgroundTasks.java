package com.velronia.syncrify.client.syncribox;

import app.crypt.SequenceGenerator;
import app.crypt.TempFileManager;

import com.velronia.syncrify.client.ClientEnvironment;

import java.io.File;

/**
 * Housekeeping of SyncriBox: prepare names this instance's temporary files (from a counter kept
 * in the config folder) and initialize then clears temporary files of earlier runs that are
 * older than temp.cleanup.period days (4 by default).
 */
final class BackgroundTasks {

	private BackgroundTasks() {
	}

	static void prepare() {
		String sequenceFile = new File(ClientEnvironment.getInstance().getConfigFolder(), "seq.dat").getAbsolutePath();
		SequenceGenerator sequences = SequenceGenerator.getInstance(sequenceFile);
		int instanceId = sequences.nextValue("SyncriBoxInstance");
		sequences.save();
		TempFileManager.getInstance().configure("SBoxTmp", instanceId);
	}

	static void initialize() {
		long days = Long.parseLong(System.getProperty("temp.cleanup.period", "4"));
		TempFileManager.getInstance().cleanupOldFiles(days * 86400000L);
	}
}
