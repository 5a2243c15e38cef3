/*
 * Turns a BouncyCastle NONEwithECDSA signature into the raw fixed-width form r || s. The provider
 * returns a DER SEQUENCE of two INTEGERs, and each is rewritten as an unsigned big-endian field of
 * the requested length.
 */
package com.ralvelor.nfclib.sim;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.BigIntegers;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;

/**
 * Test helper: an originality signature as the simulated cards keep it, r || s, each an unsigned
 * number of a fixed length (16 bytes on secp128r1, 28 on secp224r1), made with BouncyCastle.
 */
public final class RawSignature {

    /**
     * Passed to Signature.getInstance as an object, so signing works without registering the
     * provider in Security.
     */
    private static final BouncyCastleProvider BC = new BouncyCastleProvider();

    private RawSignature() {
    }

    /** NONEwithECDSA over the data (the UID) with the test key. */
    public static byte[] sign(PrivateKey key, byte[] data, int length) {
        try {
            Signature signer = Signature.getInstance("NONEwithECDSA", BC);
            signer.initSign(key);
            signer.update(data);
            // NONEwithECDSA signs the bytes as given, without hashing; the DER result is parsed
            // back into r and s here.
            ASN1Sequence rs = ASN1Sequence.getInstance(signer.sign());
            byte[] raw = new byte[2 * length];
            for (int i = 0; i < 2; i++) {
                // Left-pads with zeros to length bytes; with length 16, r fills raw[0..15] and s
                // fills raw[16..31].
                byte[] part = BigIntegers.asUnsignedByteArray(length,
                        ASN1Integer.getInstance(rs.getObjectAt(i)).getValue());
                System.arraycopy(part, 0, raw, i * length, length);
            }
            return raw;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
