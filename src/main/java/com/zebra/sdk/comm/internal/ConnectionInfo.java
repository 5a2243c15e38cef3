/*
 * Parses the string once in the constructor; the getters only return the parsed parts.
 * getImplicitPriority turns the presence of a prefix into a number. For example, "p:host:9100"
 * gives a prefix, an address and port 9100; "host:9100" gives only an address and a port; "p:host"
 * gives a prefix and an address.
 */
package com.zebra.sdk.comm.internal;

/**
 * A parsed connection description: [prefix:]address[:port]. Without a prefix the description is
 * implicit and its connection is probed before use; a prefix names the type, so no probing.
 */
public class ConnectionInfo {
	private String prefix;
	private String address;
	private Integer port;

	public ConnectionInfo(String connectionString) {
		String[] parts = connectionString.trim().split(":");
		int index = 0;
		// A first part is a prefix when an address still follows it that is not just a port.
		if (parts.length == 3 || (parts.length == 2 && !parts[1].matches("\\d+"))) {
			prefix = parts[index++];
		}
		// Four or more parts are refused, and so is an empty address as in ":9100". With three
		// parts the middle one is the address even if it is all digits.
		if (parts.length > 3 || parts[index].isEmpty()) {
			throw new IllegalArgumentException("Invalid connection string: " + connectionString);
		}
		address = parts[index++];
		if (index < parts.length) {
			// A port that is not a number makes Integer.valueOf throw NumberFormatException; when
			// no port is given it stays null.
			port = Integer.valueOf(parts[index]);
		}
	}

	public String getPrefix() {
		return prefix;
	}

	public String getAddress() {
		return address;
	}

	public Integer getPort() {
		return port;
	}

	public Integer getImplicitPriority() {
		// 1 for an implicit string, 0 when a prefix names the type.
		return prefix == null ? 1 : 0;
	}
}
