package app.crypt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ClientUtilsTest {

	/** A profile takes a stored password longer than 16 characters (a key: 32) as encrypted. */
	@Test
	public void aStoredSecretIsLongEnoughToBeReadBackAsEncrypted() {
		String password = ClientUtils.encrypt("pw", 8);
		String key = ClientUtils.encrypt("k", 16);
		assertTrue(password.length() > 16);
		assertTrue(key.length() > 32);
		assertEquals("pw", ClientUtils.decrypt(password, 8));
		assertEquals("k", ClientUtils.decrypt(key, 16));
	}

	@Test
	public void aValueThatIsNotEncryptedComesBackUnchanged() {
		assertEquals("plain text password", ClientUtils.decrypt("plain text password", 8));
	}

	@Test
	public void sizesTakeTheirUnitAndABadValueGivesTheDefault() {
		assertEquals(5L * 1024 * 1024, ClientUtils.parseSize("5mb", -3));
		assertEquals(512L, ClientUtils.parseSize("512", -3));
		assertEquals(-3L, ClientUtils.parseSize("five", -3));
	}
}
