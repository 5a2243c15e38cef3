/*
 * Lets an object encode itself into bytes within a given maximum length.
 */
package com.syvidex.nuentry.nfc;

public interface ByteConvertible {
    byte[] convertToBytes(int maxLength);
}
