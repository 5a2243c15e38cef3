/*
 * Carries only a message, and inherits the unchecked behaviour of the library's base exception so
 * callers need no throws clause.
 */
package com.ralvelor.nfclib.exceptions;

/**
 * Thrown when a card answers with fewer or more bytes than the command defines.
 */
public class InvalidResponseLengthException extends NxpNfcLibException {

    private static final long serialVersionUID = 1L;

    public InvalidResponseLengthException(String message) {
        super(message);
    }
}
