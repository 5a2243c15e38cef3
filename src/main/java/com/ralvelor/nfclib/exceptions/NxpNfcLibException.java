/*
 * Root of the library's exception tree. One constructor takes a message alone; the other takes a
 * cause and a message.
 */
package com.ralvelor.nfclib.exceptions;

/**
 * Base of the library's exceptions. It is unchecked, so card and reader methods declare no throws
 * clause.
 */
public class NxpNfcLibException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public NxpNfcLibException(String message) {
        super(message);
    }

    /**
     * The cause comes first here but is handed to RuntimeException in that class's
     * message-then-cause order.
     */
    public NxpNfcLibException(Throwable cause, String message) {
        super(message, cause);
    }
}
