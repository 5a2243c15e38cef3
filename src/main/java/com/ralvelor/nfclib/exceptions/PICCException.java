/*
 * A message-only subclass of the library base, kept apart from argument and length errors.
 */
package com.ralvelor.nfclib.exceptions;

/**
 * Thrown when the card (PICC) answers a command with an error status.
 */
public class PICCException extends NxpNfcLibException {

    private static final long serialVersionUID = 1L;

    public PICCException(String message) {
        super(message);
    }
}
