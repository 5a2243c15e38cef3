/*
 * Builds CustomModules for tests that run the library's card classes over a simulated reader. over
 * wires an AndroidApduHandler through a LibraryManager and returns the modules it holds.
 * withTestKey assembles a separate instance with a logger, the same kind of handler as
 * transceiver, and a crypto whose two ECDSA curve getters are replaced.
 */
package com.ralvelor.nfclib;

import com.ralvelor.nfclib.defaultimpl.Crypto;
import com.ralvelor.nfclib.interfaces.IAsymmetricCryptoGram;
import com.ralvelor.nfclib.interfaces.IReader;
import com.ralvelor.nfclib.utils.NxpLogUtils;

import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.util.encoders.Hex;

/**
 * Test helper: the library's one CustomModules instance as NxpNfcLib hands it to the card
 * factories after detection, with the APDU handler over the given (simulated) reader.
 */
public final class SimModules {

    /**
     * Only static helpers; never instantiated.
     */
    private SimModules() {
    }

    public static CustomModules over(IReader reader) {
        LibraryManager manager = new LibraryManager();
        manager.setApduHandler(new AndroidApduHandler(reader));
        return manager.getSupportModules();
    }

    /**
     * Modules of their own over the reader, whose crypto verifies each originality signature with
     * testKey (the simulated card's public key) in place of the key the card class hands over,
     * provided that key is a point of the curve. So a check with a built-in key that no test can
     * sign for still has to read the card's signature and UID, hand over a real key and answer
     * what the verification gives.
     */
    public static CustomModules withTestKey(IReader reader, String testKey) {
        CustomModules modules = new CustomModules();
        modules.setLogger(new NxpLogUtils());
        modules.setTransceive(new AndroidApduHandler(reader));
        // Only the two curve getters are overridden; every other crypto operation stays Crypto's
        // own.
        modules.setCrypto(new Crypto(CustomModules.getUtility()) {
            @Override
            public IAsymmetricCryptoGram getECDSASecp128CryptoGram() {
                return testKeyFor("secp128r1", super.getECDSASecp128CryptoGram(), testKey);
            }

            @Override
            public IAsymmetricCryptoGram getECDSASecp224CryptoGram() {
                return testKeyFor("secp224r1", super.getECDSASecp224CryptoGram(), testKey);
            }
        });
        return modules;
    }

    private static IAsymmetricCryptoGram testKeyFor(String curve, IAsymmetricCryptoGram real, String testKey) {
        return (key, signature, data) -> {
            try {
                // Hex.decode throws for text that is not hex, and decodePoint throws for bytes
                // that are not an encoded point of the named curve. Either way the result is
                // false, with no verification run.
                ECNamedCurveTable.getParameterSpec(curve).getCurve().decodePoint(Hex.decode(key));
            } catch (RuntimeException notAPoint) {
                return false;
            }
            // The key handed over is only checked, never used; verification runs with testKey
            // through the curve's own cryptogram.
            return real.verifySignature(testKey, signature, data);
        };
    }
}
