package app.files;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class DirectoryWatcherTest {

	@Test
	public void tellsItsViewersOfAFileCreatedInAWatchedFolder() throws Exception {
		Path folder = Files.createTempDirectory("watched");
		final File created = new File(folder.toFile(), "new.txt");
		final CountDownLatch seen = new CountDownLatch(1);
		DirectoryWatcher.getInstance().addViewer(new WatchListener() {
			public void onEvent(Path path, WatchEventKind kind) {
				if (kind == WatchEventKind.FILE_CREATE && path.toFile().equals(created)) {
					seen.countDown();
				}
			}
		});
		assertTrue(DirectoryWatcher.getInstance().watch(folder));
		Files.write(created.toPath(), "x".getBytes());
		assertTrue(seen.await(20, TimeUnit.SECONDS));
		DirectoryWatcher.getInstance().stopWatching();
	}

	@Test
	public void watchesANewFolderAfterItsOnlyWatchedFolderWasDeleted() throws Exception {
		Path gone = Files.createTempDirectory("gone");
		assertTrue(DirectoryWatcher.getInstance().watch(gone));
		Files.delete(gone);
		// the watching thread ends once its last folder is gone
		for (int i = 0; i < 200 && watcherThreadAlive(); i++) {
			Thread.sleep(100);
		}
		Path folder = Files.createTempDirectory("watchedNext");
		final File created = new File(folder.toFile(), "next.txt");
		final CountDownLatch seen = new CountDownLatch(1);
		DirectoryWatcher.getInstance().addViewer(new WatchListener() {
			public void onEvent(Path path, WatchEventKind kind) {
				if (kind == WatchEventKind.FILE_CREATE && path.toFile().equals(created)) {
					seen.countDown();
				}
			}
		});
		try {
			assertTrue(DirectoryWatcher.getInstance().watch(folder));
			Files.write(created.toPath(), "x".getBytes());
			assertTrue(seen.await(20, TimeUnit.SECONDS));
		} finally {
			DirectoryWatcher.getInstance().stopWatching();
		}
	}

	private static boolean watcherThreadAlive() {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().equals("DirWatcher") && t.isAlive()) {
				return true;
			}
		}
		return false;
	}
}
