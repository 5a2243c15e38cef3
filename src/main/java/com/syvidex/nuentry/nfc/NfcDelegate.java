/*
 * Callback through which NfcManager hands each detected card, wrapped as an NfcTag, to the code
 * that handles it.
 */
package com.syvidex.nuentry.nfc;

public interface NfcDelegate {
    public void tagDetected(NfcTag tag);
}
