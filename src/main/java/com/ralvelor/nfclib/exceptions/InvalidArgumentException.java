/*
 * A message-only subclass of the library's unchecked base, so callers can catch it alone or with
 * its siblings.
 */
package com.ralvelor.nfclib.exceptions;

/**
 * Thrown when an argument is outside the range a command accepts.
 */
public class InvalidArgumentException extends NxpNfcLibException {

    private static final long serialVersionUID = 1L;

    public InvalidArgumentException(String message) {
        super(message);
    }
}
