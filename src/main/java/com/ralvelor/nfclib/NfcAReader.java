/*
 * Adapts an NfcA tag to IReader one-to-one with the Android methods, rethrowing IOException as the
 * library's unchecked exception with the IOException as its cause. Unlike the IsoDep adapter, it
 * reads the ATQA and SAK from the tag itself. It leaves the historical bytes and the ISO 15693
 * fields of the protocol details at their defaults.
 */
package com.ralvelor.nfclib;

import android.nfc.tech.NfcA;

import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.interfaces.IReader;

import java.io.IOException;

/**
 * {@link IReader} over Android's NfcA (ISO 14443-3A) technology.
 */
public class NfcAReader implements IReader {

    private final NfcA nfcA;

    private final ProtocolDetails details;

    public NfcAReader(final NfcA nfcA) {
        this.nfcA = nfcA;
        details = new ProtocolDetails();
        details.uid = nfcA.getTag().getId();
        details.atqa = nfcA.getAtqa();
        // getSak returns a short, which is stored as is.
        details.sak = nfcA.getSak();
        details.maxTransceiveLength = nfcA.getMaxTransceiveLength();
    }

    @Override
    public final void close() {
        try {
            nfcA.close();
        } catch (IOException e) {
            throw new NxpNfcLibException(e, e.getMessage());
        }
    }

    @Override
    public final void connect() {
        try {
            nfcA.connect();
        } catch (IOException e) {
            throw new NxpNfcLibException(e, e.getMessage());
        }
    }

    @Override
    public final long getTimeout() {
        return nfcA.getTimeout();
    }

    @Override
    public final boolean isConnected() {
        return nfcA.isConnected();
    }

    @Override
    public final void setTimeout(final long timeout) {
        // The cast keeps only the low 32 bits, so the timeout must fit in an int.
        nfcA.setTimeout((int) timeout);
    }

    @Override
    public final byte[] transceive(final byte[] cmd) {
        try {
            // Frames go to the tag unchanged; any CRC or framing Android does not add must already
            // be in cmd.
            return nfcA.transceive(cmd);
        } catch (IOException e) {
            throw new NxpNfcLibException(e, e.getMessage());
        }
    }

    @Override
    public final ProtocolDetails getProtocolDetails() {
        return details;
    }
}
