package com.velronia.syncrify.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;

import org.junit.Test;

public class SharedProjectTest {

	@Test
	public void aSharedProjectLineWithoutAServerPathIsNotAProject() {
		assertFalse(new SharedProject("17|").isValid());
		assertEquals(new File("/home/u/Shared", "Plans").getAbsolutePath(),
				new SharedProject("17|/projects/plans|Plans|false|true|").getLocalPath("/home/u/Shared"));
	}
}
