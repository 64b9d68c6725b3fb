/* Stand-in: part of the plain replacement for the RDP session engine (see README, "Stand-ins"). */
package net.propero.rdp.rdp5;

import java.util.LinkedHashMap;
import java.util.Map;

/** The channels of one connection, by name. */
public class VChannels {
	private final Map<String, VChannel> channels = new LinkedHashMap<String, VChannel>();

	public void register(VChannel channel, boolean use_rdp5) {
		channels.put(channel.name(), channel);
	}

	public VChannel find(String name) {
		return channels.get(name);
	}

	public String names() {
		return String.join(",", channels.keySet());
	}
}
