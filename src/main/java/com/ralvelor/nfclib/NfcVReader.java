/*
 * Adapts an NfcV tag to IReader in the same way as the other adapters, storing the DSFID and
 * response flags instead of the ATQA and SAK. The timeout methods only store and return a local
 * value, which starts at 0; they have no effect on exchanges with the tag.
 */
package com.ralvelor.nfclib;

import android.nfc.tech.NfcV;

import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.interfaces.IReader;

import java.io.IOException;

/**
 * {@link IReader} over Android's NfcV (ISO 15693) technology. The UID keeps Android's order,
 * least significant byte first.
 */
public class NfcVReader implements IReader {

    private final NfcV nfcV;

    private final ProtocolDetails details;

    /**
     * NfcV offers no timeout setting, so the value is only kept for {@link #getTimeout()}.
     */
    private long timeout = 0;

    public NfcVReader(final NfcV nfcV) {
        this.nfcV = nfcV;
        details = new ProtocolDetails();
        details.uid = nfcV.getTag().getId();
        details.dsfid = nfcV.getDsfId();
        details.nfcVResponseFlags = nfcV.getResponseFlags();
        details.maxTransceiveLength = nfcV.getMaxTransceiveLength();
    }

    @Override
    public final void close() {
        try {
            nfcV.close();
        } catch (IOException e) {
            throw new NxpNfcLibException(e, e.getMessage());
        }
    }

    @Override
    public final void connect() {
        try {
            nfcV.connect();
        } catch (IOException e) {
            throw new NxpNfcLibException(e, e.getMessage());
        }
    }

    @Override
    public final long getTimeout() {
        return timeout;
    }

    @Override
    public final boolean isConnected() {
        return nfcV.isConnected();
    }

    @Override
    public final void setTimeout(final long timeout) {
        // Only stored; transceive does not use this value.
        this.timeout = timeout;
    }

    @Override
    public final byte[] transceive(final byte[] cmd) {
        try {
            // Frames go to the tag unchanged, so the ISO 15693 flags and command code must already
            // be in cmd.
            return nfcV.transceive(cmd);
        } catch (IOException e) {
            throw new NxpNfcLibException(e, e.getMessage());
        }
    }

    @Override
    public final ProtocolDetails getProtocolDetails() {
        return details;
    }
}
