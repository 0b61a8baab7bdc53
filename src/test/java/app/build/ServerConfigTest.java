package app.build;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ServerConfigTest {

	@Test
	public void readsTheAuthConfigReply() {
		ServerConfig conf = new ServerConfig("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<AuthConfig>\r\n"
				+ "<EncPass>c2VjcmV0</EncPass>\r\n<VersioningEnabled>true</VersioningEnabled>\r\n"
				+ "<AppFolderName>SyncriBox</AppFolderName>\r\n</AuthConfig>\r\n");
		assertTrue(conf.isValid());
		assertEquals("secret", conf.getEncryptionKey());
		assertTrue(conf.isVersioningEnabled());
		assertEquals("SyncriBox", conf.getFolderName());
	}

	@Test
	public void anErrorReplyIsNotValid() {
		assertFalse(new ServerConfig("Error: invalid login").isValid());
		assertFalse(new ServerConfig("<Other/>").isValid());
	}
}
