/*
 * Keeps one process-wide watcher that registers directory trees with the default file system's
 * watch service. It passes create, delete and modify events to registered listeners on a
 * background thread named DirWatcher. watch walks a tree, registers every directory, and records
 * each key with its path in a map shared with that thread. Only the first call starts the thread;
 * later calls just add keys to the same service. When autoWatchSubdirs is set, the thread calls
 * watch on newly created directories. stopWatching closes the service, which ends the thread's
 * blocking take.
 */
package app.files;

import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import logging.Logger;

@SuppressWarnings({"rawtypes", "unchecked"})
public final class DirectoryWatcher {

	// Created on the first getInstance call and returned on every later one.
	private static DirectoryWatcher instance = null;
	private WatchService watchService;
	// Events carry only a name relative to their directory, so the thread resolves each one
	// against the path stored here for its key.
	private Map<WatchKey, Path> watchedPaths;
	// False when no watch service could be opened; watch then returns false and does nothing.
	private boolean initialized;
	// Set just before the thread starts. Cleared by stopWatching, or by the thread when its last
	// key goes invalid. watch uses it to avoid a second thread.
	private boolean running;
	
	private boolean autoWatchSubdirs;
	private List<WatchListener> viewers;
	
	public static DirectoryWatcher getInstance() {
		if (instance == null) {
			instance = new DirectoryWatcher();
		}
		return instance;
	}
	
	private DirectoryWatcher() {
		try {
			this.watchService = FileSystems.getDefault().newWatchService();
			this.watchedPaths = new HashMap<>();
			this.initialized = true;
			this.running = false;
			this.autoWatchSubdirs = true;
			this.viewers = new ArrayList<>();
		} catch (IOException e) {
			Logger.log(Logger.ERROR, this, "Unable to create File Watcher. " + e.getMessage());
			e.getMessage();
			initialized = false;
		}
	}

	// Returns false only when construction failed; errors from the tree walk or from registration
	// propagate as IOException. Example: watching a/ that contains a/b adds two keys.
	public final boolean watch(Path startingPoint) throws IOException {
		if (!this.initialized) {
			return false;
		}

		// Reopens the service after stopWatching set it to null, so watching can resume.
		if(this.watchService == null) {
			this.watchService = FileSystems.getDefault().newWatchService();
		}

		// Called once per directory, parent before children, so only directories get keys.
		Files.walkFileTree(startingPoint, new SimpleFileVisitor() {
			@Override
			public final FileVisitResult preVisitDirectory(Object file, BasicFileAttributes attr) throws IOException {
				Path dir = (Path)file;
				WatchKey key = dir.register(watchService, StandardWatchEventKinds.ENTRY_CREATE,
						StandardWatchEventKinds.ENTRY_DELETE,
						StandardWatchEventKinds.ENTRY_MODIFY);
				watchedPaths.put(key, dir);
				return FileVisitResult.CONTINUE;
			}
		});

		if (this.running) {
			// No need to start a new watching thread
			return true;
		}

		Runnable run = new Runnable() {
			@Override
			public final void run() {
				if (DirectoryWatcher.this.watchService == null) {
					Logger.log(Logger.ERROR, DirectoryWatcher.this, "Wanted to notify watcher viewers but watcher is null. Cannot continue...");
					return;
				}
				while (true) {
					WatchKey signalledKey;
					// wait for key to be signaled
					try {
						// Blocks until a key has pending events. Closing the service makes this
						// throw ClosedWatchServiceException, which ends the thread.
						signalledKey = DirectoryWatcher.this.watchService.take();
					} catch (InterruptedException e) {
						Logger.log(Logger.INFO, "DirectoryWatcher", "Watcher was interrupted. " + e.getMessage());
						return;
					} catch (ClosedWatchServiceException e) {
						Logger.log(Logger.DEBUG, "DirectoryWatcher", "Watcher is being closed. " + e.getMessage());
						return;
					}
					Path dir = watchedPaths.get(signalledKey);
					// This key is registered by me, lookup the folder name from hashmap
					if (dir == null) {
						// Unknown key, do nothing.
					} else {
						for (WatchEvent event : signalledKey.pollEvents()) {
							WatchEvent.Kind kind = event.kind();
							// OVERFLOW means events were lost and carries no file name, so it is
							// skipped.
							if (kind == StandardWatchEventKinds.OVERFLOW) {
								// bad, do nothing...
								continue;
							}
							// Event means something changed in the folder.
							Path name = dir.resolve((Path)event.context());

							// Every listener receives the same resolved path; any kind other than
							// the three registered would arrive as INVALID.
							for (WatchListener viewer : DirectoryWatcher.this.viewers) {
								WatchListener.WatchEventKind sufKind = WatchListener.WatchEventKind.INVALID;

								if (kind == StandardWatchEventKinds.ENTRY_CREATE) {
									sufKind = WatchListener.WatchEventKind.FILE_CREATE;
								} else if (kind == StandardWatchEventKinds.ENTRY_DELETE) {
									sufKind = WatchListener.WatchEventKind.FILE_DELETED;
								} else if (kind == StandardWatchEventKinds.ENTRY_MODIFY) {
									sufKind = WatchListener.WatchEventKind.FILE_MODIFIED;
								}

								viewer.onEvent(name, sufKind);
							}
							// Because running is already true here, this nested watch only
							// registers the new tree. Symbolic links to directories are not
							// followed.
							if (autoWatchSubdirs) {
								if (kind == StandardWatchEventKinds.ENTRY_CREATE) {
									try {
										if (Files.isDirectory(name, new LinkOption[]{LinkOption.NOFOLLOW_LINKS})) {
											watch(name);
										}
									} catch (IOException x) {
										// do nothing
									}
								}
							}

						}
						// reset lets the key be signalled again and returns false once its
						// directory is gone. The thread exits when the map empties, and the next
						// watch starts a new one.
						boolean valid = signalledKey.reset();
						if (!valid) {
							watchedPaths.remove(signalledKey);
							if (watchedPaths.isEmpty()) {
								DirectoryWatcher.this.running = false;
								break;
							}
						}
					}
				}
			}
		};
		// Start watching
		this.running = true;
		Thread thread = new Thread(run);
		thread.setName("DirWatcher");
		thread.start();
		return true;
	}
	
	
	// Listeners are compared with equals, so each distinct listener is notified once per event.
	public final void addViewer(WatchListener aViewer) {
		if (viewers.contains(aViewer)) {
			Logger.log(Logger.ERROR, this, "Wanted to add a new viewer but it is already in the list. Will ignore...");
		} else {
			viewers.add(aViewer);
			Logger.log(Logger.DEBUG, "DirectoryWatcher", "Total viewers: " + viewers.size());
		}
	}
	
	// An IOException from one path stops the loop; earlier paths stay watched.
	public final void watchFolders(List<Path> foldersToWatch) throws IOException {
		if (foldersToWatch.size() == 0) {
			return;
		}
		Iterator<Path> continueWatching = foldersToWatch.iterator();
		while (continueWatching.hasNext()) {
			Path onePath = continueWatching.next();
			this.watch(onePath);
		}
	}


	
	// Acts only while running is true. If the thread already stopped by itself, the open service
	// is reused by the next watch.
	public final void stopWatching() throws IOException {
		if (running && watchService != null) {
			running = false;
			watchService.close();
			watchedPaths.clear();
			watchService = null;							
		}
	}
}
