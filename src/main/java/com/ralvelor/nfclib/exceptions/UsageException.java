/*
 * A message-only subclass of the library base, for calls made in the wrong state.
 */
package com.ralvelor.nfclib.exceptions;

/**
 * Thrown when a method is called in a state or mode that does not allow it.
 */
public class UsageException extends NxpNfcLibException {

    private static final long serialVersionUID = 1L;

    public UsageException(String message) {
        super(message);
    }
}
