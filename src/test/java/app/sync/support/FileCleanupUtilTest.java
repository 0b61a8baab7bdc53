package app.sync.support;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileCleanupUtilTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void leftoverDeltaIsMovedAwayWhenTheOriginalExists() throws IOException {
		File original = tmp.newFile("report.doc");
		File delta = tmp.newFile("report.doc.delta");
		File saveTo = tmp.newFolder("broken");
		assertTrue(FileCleanupUtil.removeRedundantFile(delta, ".delta", saveTo));
		assertFalse(delta.exists());
		assertTrue(new File(saveTo, "report.doc.delta").exists());
		assertTrue(original.exists());
	}

	@Test
	public void deltaWithoutItsOriginalIsKept() throws IOException {
		File delta = tmp.newFile("lonely.doc.delta");
		assertFalse(FileCleanupUtil.removeRedundantFile(delta, ".delta", tmp.getRoot()));
		assertTrue(delta.exists());
	}
}
