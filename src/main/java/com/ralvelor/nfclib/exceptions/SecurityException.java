/*
 * Extends the library base, not java.lang.SecurityException; in files of this package the simple
 * name means this class.
 */
package com.ralvelor.nfclib.exceptions;

/**
 * Thrown when an authentication or a cryptographic operation fails.
 */
public class SecurityException extends NxpNfcLibException {

    private static final long serialVersionUID = 1L;

    public SecurityException(String message) {
        super(message);
    }
}
