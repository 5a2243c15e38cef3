/*
 * Names the algorithm families a card key may belong to, from single DES up to AES with 128-bit
 * keys.
 */
package com.ralvelor.nfclib;

/**
 * Key types used for card authentication and key changes.
 */
public enum KeyType {
    UNKNOWN,
    THREEDES,
    TWO_KEY_THREEDES,
    THREE_KEY_THREEDES,
    AES128
}
