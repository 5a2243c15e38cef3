/*
 * Adapts an IsoDep tag to the IReader contract. Each call goes straight to the Android object, and
 * the checked IOException from close, connect and transceive is rethrown as the library's
 * unchecked exception with the IOException kept as its cause. The constructor takes the ATQA and
 * SAK from the caller, because IsoDep does not report them, and stores all protocol data once.
 */
package com.ralvelor.nfclib;

import android.nfc.tech.IsoDep;

import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.interfaces.IReader;

import java.io.IOException;

/**
 * {@link IReader} over Android's IsoDep (ISO 14443-4) technology. The protocol details are one
 * object kept for the reader's life, so values written into it later stay visible.
 */
public class IsoDepReader implements IReader {

    private final IsoDep isoDep;

    private final ProtocolDetails details;

    public IsoDepReader(final IsoDep isoDep, final byte[] atqa, final short sak) {
        this.isoDep = isoDep;
        details = new ProtocolDetails();
        // Read from the Tag object, so no connection is needed yet.
        details.uid = isoDep.getTag().getId();
        details.atqa = atqa;
        details.sak = sak;
        details.historicalBytes = isoDep.getHistoricalBytes();
        details.maxTransceiveLength = isoDep.getMaxTransceiveLength();
    }

    @Override
    public final void close() {
        try {
            isoDep.close();
        } catch (IOException e) {
            throw new NxpNfcLibException(e, e.getMessage());
        }
    }

    @Override
    public final void connect() {
        try {
            isoDep.connect();
        } catch (IOException e) {
            throw new NxpNfcLibException(e, e.getMessage());
        }
    }

    @Override
    public final long getTimeout() {
        return isoDep.getTimeout();
    }

    @Override
    public final boolean isConnected() {
        return isoDep.isConnected();
    }

    @Override
    public final void setTimeout(final long timeout) {
        // The cast keeps only the low 32 bits, so the timeout must fit in an int.
        isoDep.setTimeout((int) timeout);
    }

    @Override
    public final byte[] transceive(final byte[] cmd) {
        try {
            return isoDep.transceive(cmd);
        } catch (IOException e) {
            throw new NxpNfcLibException(e, e.getMessage());
        }
    }

    @Override
    public final ProtocolDetails getProtocolDetails() {
        return details;
    }
}
