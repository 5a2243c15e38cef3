/*
 * Wraps a tag known only by its UID. Connecting and closing do nothing, every data operation
 * throws an IllegalStateException, and both id getters format the stored UID.
 */
package com.syvidex.nuentry.nfc;

import com.ralvelor.nfclib.utils.Utilities;

/**
 * A tag known only by its UID: a card type the app does not write to, or any tag while the NFC
 * library is not registered. It holds no customer, ticket or credits, so those operations throw,
 * which the scan and pairing screens report as "tap again".
 */
public class NfcTagReadOnly extends NfcTag {
    /**
     * Kept as given; the id getters format it on every call.
     */
    private final byte[] uid;

    public NfcTagReadOnly(byte[] uid) {
        this.uid = uid;
    }

    /**
     * Returns the exception rather than throwing it, so each operation can throw with one shared
     * message.
     */
    private RuntimeException readOnly() {
        return new IllegalStateException("NFC tag is read only");
    }

    /**
     * Nothing to open: the UID was read with the tag.
     */
    @Override
    public void connect() {
    }

    @Override
    public void close() {
    }

    @Override
    public void personalize() {
        throw readOnly();
    }

    @Override
    public NfcCustomer getCustomer() {
        throw readOnly();
    }

    @Override
    public void setCustomer(NfcCustomer customer) {
        throw readOnly();
    }

    @Override
    public NfcTicket getTicket() {
        throw readOnly();
    }

    @Override
    public void setTicket(NfcTicket ticket) {
        throw readOnly();
    }

    @Override
    public void setTicketAdmitted(NfcTicket ticket) {
        throw readOnly();
    }

    @Override
    public double getCredits() {
        throw readOnly();
    }

    @Override
    public void setCredits(double credits) {
        throw readOnly();
    }

    @Override
    public void formatTag() {
        throw readOnly();
    }

    /**
     * Same format as the UIDs of the other tag kinds, which is what tickets store as nfcId.
     */
    @Override
    public String getIdWhileConnected() {
        return Utilities.dumpBytes(uid);
    }

    @Override
    public String getIdWhileNotConnected() {
        // The UID is held in memory, so the id is the same whether or not the tag is connected.
        return getIdWhileConnected();
    }

    @Override
    public String getTransactionId() {
        throw readOnly();
    }

    @Override
    public void setTransactionId(String transactionId) {
        throw readOnly();
    }
}
