/*
 * A symmetric engine whose methods take an IKeyData, such as getKeyInfo builds from raw key bytes,
 * for encryption, decryption and MACs. getCMAC and getNISTCMAC each come with and without an IV
 * argument.
 */
package com.ralvelor.nfclib.interfaces;

/**
 * A symmetric cipher with the padding and MAC operations the card protocols use.
 */
public interface ICryptoGram {

    enum PaddingMethod {
        /** Zeros only. */
        METHOD1,
        /** 0x80 followed by zeros. */
        METHOD2
    }

    byte[] encrypt(IKeyData keyData, byte[] iv, byte[] data);

    byte[] decrypt(IKeyData keyData, byte[] iv, byte[] data);

    byte[] addPadding(byte[] data, PaddingMethod type, int numberofBytesPrecededtoTheData);

    byte[] getCMAC(IKeyData keyData, byte[] data, byte[] iv);

    byte[] getCMAC(IKeyData keyData, byte[] data);

    int getBlockSize();

    byte[] getNISTCMAC(IKeyData keyData, byte[] data);

    byte[] getNISTCMAC(IKeyData keyData, byte[] data, byte[] iv);

    IKeyData getKeyInfo(byte[] keyBytes);
}
