/*
 * A message-only subclass of the library base, which callers can catch separately from card error
 * statuses.
 */
package com.ralvelor.nfclib.exceptions;

/**
 * Thrown when the device or the card does not support the requested operation.
 */
public class NotSupportedException extends NxpNfcLibException {

    private static final long serialVersionUID = 1L;

    public NotSupportedException(String message) {
        super(message);
    }
}
