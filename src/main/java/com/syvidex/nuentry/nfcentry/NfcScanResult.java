/*
 * Bundles the two results of one card scan into an immutable value so they travel together to the
 * next screen. Serializing it also serializes both fields, so their types must be serializable for
 * the extra to be written.
 */
package com.syvidex.nuentry.nfcentry;

import com.syvidex.nuentry.models.tickets.check.TicketCheckResult;
import com.syvidex.nuentry.nfc.NfcAdmitBarcodeResult;

import java.io.Serializable;

/**
 * What a card scan found: the admission written on the card and the ticket check made for it.
 * Passed to the ticket check screen as an intent extra.
 */
public class NfcScanResult implements Serializable {

    private final NfcAdmitBarcodeResult admitResult;
    private final TicketCheckResult ticketCheckResult;

    public NfcScanResult(NfcAdmitBarcodeResult admitResult, TicketCheckResult ticketCheckResult) {
        this.admitResult = admitResult;
        this.ticketCheckResult = ticketCheckResult;
    }

    public NfcAdmitBarcodeResult getAdmitResult() {
        return admitResult;
    }

    public TicketCheckResult getTicketCheckResult() {
        return ticketCheckResult;
    }
}
