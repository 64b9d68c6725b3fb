/*
 * Checks slot allocation and lookup in SessionManager; JUnit builds a new instance, and with it a
 * new manager, for each test.
 */
package com.lorletec.rdp;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SessionManagerTest {
	SessionManager sm = new SessionManager();

	int register(String server, String user, String domain, int bpp, boolean share) {
		return sm.RegisterSession(server, user, domain, "title", bpp, 0, 0, share, null);
	}

	@Test
	public void slotsAreTheLowestFreeAndRunOutAtTen() {
		for (int i = 0; i < 10; i++)
			assertEquals(i, register("s", "u", "d", 16, true));
		// There are ten slots, 0 to 9, so the eleventh registration gets -1. Deleting slot 3, plus
		// an ignored -1, frees 3 as the lowest free slot again.
		assertEquals(-1, register("s", "u", "d", 16, true));
		sm.DeleteSession(3);
		sm.DeleteSession(-1);
		assertEquals(3, register("s", "u", "d", 16, true));
	}

	@Test
	public void serverListMatchesWholeEntriesOnly() {
		register("ab", "u", "d", 16, true);
		assertEquals(-1, sm.FindSession("a|b", "u", "d", 16, 0, 0));
		assertEquals(0, sm.FindSession("a|ab", "u", "d", 16, 0, 0));
		assertEquals(0, sm.FindSession(null, "u", "d", 16, 0, 0));
	}

	@Test
	public void userDomainDepthAndSharingMustMatch() {
		register("s", "u", "d", 16, false);
		register("s", "NMANON1", "x", 16, true);
		register("s", "u", "d", 24, true);
		// Slot 0 is not shared and is never found, and slot 2 needs depth 24 and the exact domain
		// case. Another NMANON user with another domain finds slot 1, as do a null user and
		// domain.
		assertEquals(-1, sm.FindSession("s", "u", "d", 16, 0, 0));
		assertEquals(2, sm.FindSession("s", "u", "d", 24, 0, 0));
		assertEquals(-1, sm.FindSession("s", "u", "D", 24, 0, 0));
		assertEquals(1, sm.FindSession("s", "NMANON2", "y", 16, 0, 0));
		assertEquals(1, sm.FindSession("s", null, null, 16, 0, 0));
	}
}
