/*
 * Thin layer between the card classes and an IReader that adds only a lazy connect before each
 * exchange. The reader stays open between exchanges and is never closed here.
 */
package com.ralvelor.nfclib;

import com.ralvelor.nfclib.interfaces.IReader;

/**
 * Passes frames unchanged to the reader of the connected tag and returns the answer unchanged.
 * Callers send complete native or ISO frames, so no wrapping is added.
 */
public class AndroidApduHandler {

    private final IReader reader;

    public AndroidApduHandler(IReader reader) {
        this.reader = reader;
    }

    /**
     * Sends the frame, connecting the reader first when it is closed. I/O errors come from the
     * reader as {@link com.ralvelor.nfclib.exceptions.NxpNfcLibException}.
     *
     * @param apdu the complete frame
     * @return the answer of the tag
     */
    public byte[] apduExchange(byte[] apdu) {
        if (!reader.isConnected()) {
            // The first exchange after a tag is handed over opens the connection, so a connect
            // failure is thrown before any frame is sent.
            reader.connect();
        }
        return reader.transceive(apdu);
    }

    public IReader getReader() {
        return reader;
    }
}
