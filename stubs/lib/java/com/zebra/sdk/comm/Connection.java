// Replacement for the printer SDK's Connection (com.zebra.sdk.comm, not served by a registry):
// written from the app's callers, with only the members they and the rest of this replacement use.
package com.zebra.sdk.comm;

/**
 * A link to a printer that is opened, written to, read from and closed.
 */
public interface Connection {

    void open() throws ConnectionException;

    void close() throws ConnectionException;

    void write(byte[] data) throws ConnectionException;

    /**
     * Waits up to the connection's read timeout for data; returns what arrived, empty when nothing
     * did.
     */
    byte[] read() throws ConnectionException;
}
