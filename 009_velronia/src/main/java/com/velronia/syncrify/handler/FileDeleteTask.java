/*
 * Runnable that deletes one file or folder, recursively, through FileCipher when run; the
 * ClientUtils argument is not kept.
 */
package com.velronia.syncrify.handler;

import com.velronia.commons.util.FileCipher;

import java.io.File;

/**
 * Deletes file/folder
 */
final class FileDeleteTask implements Runnable {

	private final File m_oDeleteMe;

	FileDeleteTask(final ClientUtils i_oClientUtils, final File i_oDeleteMe) {
		m_oDeleteMe = i_oDeleteMe;
	}

	@Override
	public final void run() {
		FileCipher.deleteRecursively(m_oDeleteMe);
	}
}
