/*
 * Opened with connect and ended with close. In between, transceive sends raw command bytes and
 * returns the reply bytes, bounded by the timeout.
 */
package com.ralvelor.nfclib.interfaces;

import com.ralvelor.nfclib.ProtocolDetails;

/**
 * A connection to a tag over one Android NFC technology. I/O errors are thrown unchecked.
 */
public interface IReader {

    void close();

    void connect();

    long getTimeout();

    boolean isConnected();

    void setTimeout(long timeout);

    byte[] transceive(byte[] command);

    ProtocolDetails getProtocolDetails();
}
