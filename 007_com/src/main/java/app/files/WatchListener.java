package app.files;

import java.nio.file.Path;

/**
 * Told by DirectoryWatcher of every change in a watched folder.
 */
public interface WatchListener {

	enum WatchEventKind { INVALID, FILE_CREATE, FILE_DELETED, FILE_MODIFIED }

	void onEvent(Path path, WatchEventKind kind);
}
