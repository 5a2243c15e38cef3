// Replacement for the printer SDK's ConnectionBuilder (com.zebra.sdk.comm, not served by a
// registry): written from its caller, ConnectionBuilderInternal, which calls initializeClasses by
// name to register the connection types it can build.
package com.zebra.sdk.comm;

import com.zebra.sdk.comm.internal.ConnectionBuilderInternal;

/**
 * Registers the connection types that ConnectionBuilderInternal can build.
 */
public class ConnectionBuilder {

	/**
	 * Only TCP here; the SDK also builds Bluetooth connections.
	 */
	private static void initializeClasses() {
		ConnectionBuilderInternal.addConnectionType(TcpConnection.class);
	}
}
