/*
 * Hands out the cipher engines and also provides checksums and random bytes. Each symmetric engine
 * is requested with a CryptAlgoMode, and one ECDSA verifier is returned for each curve named in
 * the method names.
 */
package com.ralvelor.nfclib.interfaces;

/**
 * Checksums, random numbers and the cipher engines used by the card classes.
 */
public interface ICrypto {

    /**
     * Cipher modes. The names are JCE mode names, because they are put into the transformation
     * string.
     */
    enum CryptAlgoMode {
        ECB, CBC
    }

    boolean checkCRC16(byte[] crcBytes);

    boolean checkCRC32(byte[] crcBytes);

    int crc16(byte[] data);

    int crc32(byte[] data);

    byte[] generateRandom(int bytes);

    ICryptoGram getAESCrypto(CryptAlgoMode mode);

    ICryptoGram getTripleDESCrypto(CryptAlgoMode mode);

    IAsymmetricCryptoGram getECDSASecp224CryptoGram();

    IAsymmetricCryptoGram getECDSASecp128CryptoGram();
}
