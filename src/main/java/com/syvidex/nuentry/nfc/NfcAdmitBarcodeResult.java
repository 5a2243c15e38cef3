/*
 * Outcomes of admitting a barcode: newly admitted, admitted before, not found.
 */
package com.syvidex.nuentry.nfc;

public enum NfcAdmitBarcodeResult {

    ADMITTED,
    ALREADY_ADMITTED,
    BARCODE_NOT_FOUND,
}
