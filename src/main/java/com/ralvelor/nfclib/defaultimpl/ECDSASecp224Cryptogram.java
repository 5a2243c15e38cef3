/*
 * Checks 56-byte raw ECDSA signatures on secp224r1 with the platform's JCA providers.
 * verifySignature parses the hex key into an ECPoint and builds a PublicKey with the fixed
 * SECP224R1 parameters. It then verifies the data unhashed. derEncodeSignature turns the raw r ||
 * s pair into the DER form the Signature engine takes, and every checked JCA exception becomes
 * false.
 */
package com.ralvelor.nfclib.defaultimpl;

import com.ralvelor.nfclib.interfaces.IAsymmetricCryptoGram;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.EllipticCurve;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

/**
 * Verifies the 56-byte ECDSA originality signatures (r || s) made over the secp224r1 curve. The
 * public key is an uncompressed point as 114 hex characters: "04", x and y.
 */
public class ECDSASecp224Cryptogram implements IAsymmetricCryptoGram {

	/** Length of r and of s in bytes. */
	private static final int COMPONENT_LENGTH = 28;

	/** SEC 2 domain parameters of secp224r1. */
	private static final ECParameterSpec SECP224R1 = new ECParameterSpec(
			new EllipticCurve(
					new ECFieldFp(new BigInteger("ffffffffffffffffffffffffffffffff000000000000000000000001", 16)),
					new BigInteger("fffffffffffffffffffffffffffffffefffffffffffffffffffffffe", 16),
					new BigInteger("b4050a850c04b3abf54132565044b0b7d7bfd8ba270b39432355ffb4", 16)),
			new ECPoint(new BigInteger("b70e0cbd6bb4bf7f321390b94a03c1d356c21122343280d6115c1d21", 16),
					new BigInteger("bd376388b5f723fb4c22dfe6cd4375a05a07476444d5819985007e34", 16)),
			new BigInteger("ffffffffffffffffffffffffffff16a2e0b8f03e13dd29455c5c2a3d", 16), 1);

	ECDSASecp224Cryptogram() {
		super();
	}

	/**
	 * @return true if the signature is valid; false for a wrong signature, a key not in the
	 *         expected form, or no ECDSA provider for the curve
	 */
	@Override
	public boolean verifySignature(String publicKey, byte[] signature, byte[] data) {
		// The length check fixes the layout: 2 prefix characters plus 4 × 28 = 112 hex digits for
		// x and y, so 114 characters in all. Anything else, or a key without the 04 prefix, is
		// rejected before parsing.
		if (publicKey == null || publicKey.length() != 2 + 4 * COMPONENT_LENGTH
				|| !publicKey.startsWith("04")) {
			return false;
		}
		ECPoint point = new ECPoint(
				new BigInteger(publicKey.substring(2, 2 + 2 * COMPONENT_LENGTH), 16),
				new BigInteger(publicKey.substring(2 + 2 * COMPONENT_LENGTH), 16));
		try {
			KeyFactory keyFactory;
			try {
				// The factory is looked up as "EC" first and as "ECDSA" only when that name is
				// missing; if both are missing, the NoSuchAlgorithmException handler below returns
				// false.
				keyFactory = KeyFactory.getInstance("EC");
			} catch (NoSuchAlgorithmException e) {
				keyFactory = KeyFactory.getInstance("ECDSA");
			}
			PublicKey pubKey = keyFactory.generatePublic(new ECPublicKeySpec(point, SECP224R1));
			// NONEwithECDSA does not hash, so the data is verified exactly as passed.
			Signature sig = Signature.getInstance("NONEwithECDSA");
			sig.initVerify(pubKey);
			sig.update(data);
			return sig.verify(derEncodeSignature(signature));
		} catch (NoSuchAlgorithmException e) {
			return false;
		} catch (InvalidKeySpecException e) {
			return false;
		} catch (InvalidKeyException e) {
			return false;
		} catch (SignatureException e) {
			return false;
		}
	}

	/**
	 * Turns a raw 56-byte r || s signature into a DER SEQUENCE of two INTEGERs.
	 */
	private static byte[] derEncodeSignature(byte[] signature) {
		// The signature must hold 56 bytes, r first. BigInteger(1, ...) reads each half as
		// unsigned. toByteArray then drops leading zero bytes and adds one 0x00 byte when the top
		// bit is set, so each INTEGER stays positive and is 1 to 29 bytes long.
		byte[] r = new BigInteger(1, Arrays.copyOfRange(signature, 0, COMPONENT_LENGTH)).toByteArray();
		byte[] s = new BigInteger(1, Arrays.copyOfRange(signature, COMPONENT_LENGTH, 2 * COMPONENT_LENGTH)).toByteArray();
		// Six bytes of tags and lengths. The content is at most 4 + 29 + 29 = 62 bytes, so the
		// one-byte short-form DER length always fits. Example: r with its top bit set (29 bytes)
		// and s of 28 bytes give a 63-byte array with der[1] = 61.
		byte[] der = new byte[6 + r.length + s.length];
		der[0] = 0x30;
		der[1] = (byte) (4 + r.length + s.length);
		der[2] = 0x02;
		der[3] = (byte) r.length;
		System.arraycopy(r, 0, der, 4, r.length);
		der[4 + r.length] = 0x02;
		der[5 + r.length] = (byte) s.length;
		System.arraycopy(s, 0, der, 6 + r.length, s.length);
		return der;
	}
}
