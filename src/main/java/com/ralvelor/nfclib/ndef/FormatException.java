/*
 * A file importing both this type and the Android one must qualify one of them, since their simple
 * names are equal.
 */
package com.ralvelor.nfclib.ndef;

/**
 * Thrown when bytes do not form a valid NDEF message. Unchecked, unlike android.nfc.FormatException.
 */
public class FormatException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public FormatException(String message) {
        super(message);
    }
}
