package com.zebra.sdk.comm;

import com.zebra.sdk.comm.internal.ConnectionBuilderInternal;

/**
 * Registers the connection types that ConnectionBuilderInternal can build.
 */
public class ConnectionBuilder {

	private static void initializeClasses() {
		ConnectionBuilderInternal.addConnectionType(TcpConnection.class);
	}
}
