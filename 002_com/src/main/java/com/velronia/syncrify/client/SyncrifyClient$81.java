/*
 * Runnable that, when run, passes its captured file and list together with the client to
 * SyncrifyClient.access$8800.
 */
package com.velronia.syncrify.client;

import java.io.File;
import java.util.List;

final class SyncrifyClient$81 implements Runnable {
	private SyncrifyClient client;
	private final File file;
	private final List list;

	SyncrifyClient$81(SyncrifyClient client, File file, List list) {
		this.client = client;
		this.file = file;
		this.list = list;
	}

	@Override
	public final void run() {

		SyncrifyClient.access$8800(client, file, list);
	}
}
