/*
 * Checks the packets a CommandChannel sends by capturing each one through an overridden
 * send_packet instead of a network. The tests cover the fixed command layout, sending the ticket
 * once per ticket, the screen contexts sent ahead of the ticket in seamless mode, and the cases
 * that send nothing.
 */
package com.lorletec.rdp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.awt.Insets;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.propero.rdp.RdpPacket_Localised;

import org.junit.Test;

public class CommandChannelTest {
	final List<byte[]> sent = new ArrayList<byte[]>();

	CommandChannel channel(String ticket, boolean inReconnect) {
		return new CommandChannel(new RdesktopHH().common, ticket, inReconnect) {
			@Override
			public void send_packet(RdpPacket_Localised p) {
				// Copies only up to p.end, so each captured array holds exactly the bytes the
				// channel wrote.
				sent.add(Arrays.copyOf(p.data, p.end));
			}
		};
	}

	@Test
	public void commandLayoutIsTypeThenTextThenZeros() throws Exception {
		channel(null, false).SendCommand(5, "abc");
		byte[] b = sent.get(0);
		// The packet is 257 bytes: one type byte, then the text zero-padded to 256 bytes, so 253
		// zeros follow the three text bytes.
		assertEquals(257, b.length);
		assertEquals(5, b[0]);
		assertArrayEquals("abc".getBytes(), Arrays.copyOfRange(b, 1, 4));
		assertArrayEquals(new byte[253], Arrays.copyOfRange(b, 4, 257));
	}

	@Test
	public void ticketGoesOnceUntilANewTicketComes() throws Exception {
		CommandChannel c = channel("T1", false);
		c.process(null);
		c.process(null);
		new PWChannel(c.common, c).process(null);
		assertEquals(1, sent.size());
		assertEquals("nmchttp.exe /T:T1", new String(sent.get(0), 1, 17));
		c.SendNewTicket("T2");
		c.process(null);
		assertEquals(2, sent.size());
		assertEquals("nmchttp.exe /T:T2", new String(sent.get(1), 1, 17));
	}

	@Test
	public void screenContextsMarkTheScreenAtTheOriginPrimary() throws Exception {
		CommandChannel c = channel("T1", false);
		c.common.options.seamless = true;
		c.common.options.nScreens = 2;
		c.common.options.muMoBounds = new Rectangle[] { new Rectangle(1920, 0, 1280, 1024), new Rectangle(0, 0, 1920, 1080) };
		c.common.options.muMoInsets = new Insets[] { new Insets(0, 0, 40, 0), new Insets(10, 0, 0, 20) };
		c.process(null);
		assertEquals(3, sent.size());
		// Screen 0 is not at the origin, so its flag is 0. Its right edge is 1920 + 1280 = 3200,
		// and its work area loses the 40-pixel bottom inset: 1024 - 40 = 984.
		assertEquals("0,1920,0,3200,1024,1920,0,3200,984", text(sent.get(0)));
		// Screen 1 sits at the origin and is flagged 1. Its work area starts 10 pixels below the
		// top and ends 20 pixels before the right edge: 1920 - 20 = 1900.
		assertEquals("1,0,0,1920,1080,0,10,1900,1080", text(sent.get(1)));
		assertEquals(0, sent.get(2)[0]);
	}

	static String text(byte[] command) {
		assertEquals(5, command[0]);
		return new String(command, 1, 256).trim();
	}

	@Test
	public void noTicketAfterReconnectOrWithoutTicket() throws Exception {
		channel("T1", true).process(null);
		channel(null, false).process(null);
		assertEquals(0, sent.size());
	}
}
