/*
 * Immutable record of one outstanding command, kept so that an incoming response can be checked
 * against the type it should have and the sequence number it should echo.
 */
package com.obvario.bluetooth;

/**
 * A command sent to the reader and waiting for its response: the CCID message type sent, the
 * response type expected, and the sequence number the response carries back.
 */
class CcidMessage {

    private final byte mCommandType;
    private final byte mExpectedResponseType;
    private final byte mSequence;

    CcidMessage(byte commandType, byte expectedResponseType, byte sequence) {
        mCommandType = commandType;
        mExpectedResponseType = expectedResponseType;
        mSequence = sequence;
    }

    byte getCommandType() {
        return mCommandType;
    }

    byte getExpectedResponseType() {
        return mExpectedResponseType;
    }

    byte getSequence() {
        return mSequence;
    }
}
