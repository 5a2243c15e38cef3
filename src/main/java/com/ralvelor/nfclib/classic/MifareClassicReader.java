/*
 * Adapts an Android MifareClassic handle to the library's IReader interface by passing each call
 * through and rethrowing IOException as the unchecked NxpNfcLibException. The handle is held in a
 * static field, so constructing another reader repoints every existing instance to the newest
 * handle.
 */
package com.ralvelor.nfclib.classic;

import android.nfc.tech.MifareClassic;

import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.interfaces.IReader;

import java.io.IOException;

final class MifareClassicReader implements IReader {

    private static MifareClassic mifareClassic = null;


    public MifareClassicReader(final MifareClassic mfclassic) {
      mifareClassic = mfclassic;
    }

    @Override
    public final void close() {
        try {
            mifareClassic.close();
        } catch (IOException e) {
            // Unlike connect and transceive, only the message is kept here, not the IOException as
            // cause.
            throw new NxpNfcLibException(e.getMessage());
        }
    }

    @Override
    public final void connect() {
        try {
            mifareClassic.connect();
        } catch (IOException e) {
            throw new NxpNfcLibException(e, e.getMessage());
        }
    }

    @Override
    public final long getTimeout() {
        return mifareClassic.getTimeout();
    }

    @Override
    public final boolean isConnected() {
        return mifareClassic.isConnected();
    }

    @Override
    public final void setTimeout(final long timeout) {
        // The long timeout is cast to int, so values outside the int range wrap.
        mifareClassic.setTimeout((int) timeout);
    }

    @Override
    public final byte[] transceive(final byte[] cmd) {
        byte[] response = null;
        try {

            response = mifareClassic.transceive(cmd);

        } catch (IOException e) {
            throw new NxpNfcLibException(e, e.getMessage());
        }
        return response;
    }

    @Override
    public final ProtocolDetails getProtocolDetails() {
        // No historical bytes are reported; the UID comes from the tag's id and the length limit
        // from the handle.
        final ProtocolDetails detail = new ProtocolDetails();
        detail.maxTransceiveLength = mifareClassic.getMaxTransceiveLength();
        detail.historicalBytes = null;
        detail.uid = mifareClassic.getTag().getId();
        return detail;
    }


}
