package com.ralvelor.nfclib.interfaces;

/**
 * Verification of the ECDSA originality signatures of the cards.
 */
public interface IAsymmetricCryptoGram {

    /**
     * @param publicKey the uncompressed public key point as hex text ("04" || x || y)
     * @param signature the raw signature r || s
     * @param data      the signed data (usually the UID)
     * @return true if the signature is valid for the data
     */
    boolean verifySignature(String publicKey, byte[] signature, byte[] data);
}
