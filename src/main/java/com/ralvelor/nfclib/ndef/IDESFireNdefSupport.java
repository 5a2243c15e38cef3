package com.ralvelor.nfclib.ndef;

/**
 * Marks the DESFire cards, whose NDEF message lives in an NFC Forum Type 4 application.
 */
public interface IDESFireNdefSupport {
}
