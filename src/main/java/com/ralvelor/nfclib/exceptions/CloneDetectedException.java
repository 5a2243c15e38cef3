/*
 * Signals that a card was judged to be a clone. It carries only a message.
 */
package com.ralvelor.nfclib.exceptions;

/**
 * Thrown when a card is recognised as a clone of an NXP card.
 */
public class CloneDetectedException extends NxpNfcLibException {

    private static final long serialVersionUID = 1L;

    public CloneDetectedException(String message) {
        super(message);
    }
}
