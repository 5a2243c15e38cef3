/*
 * Index-addressed read, write and key authentication, plus access to the card type and the reader
 * connection.
 */
package com.ralvelor.nfclib.interfaces;

import com.ralvelor.nfclib.CardType;

/**
 * A simplified card: indexed read, write and authenticate.
 */
public interface ICardLite {

    void write(int index, byte[] value);

    byte[] read(int index, int length);

    void authenticate(int index, byte[] key);

    CardType getCardType();

    IReader getReader();
}
