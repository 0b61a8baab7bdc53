/*
 * Adds to the inherited restore options whether the user confirmed the restore.
 */
package com.velronia.syncrify.client.fx;

import com.velronia.syncrify.client.RestoreOptions;

public class SingleFolderRestoreResults extends RestoreOptions {
	boolean restoreRequested;
}
