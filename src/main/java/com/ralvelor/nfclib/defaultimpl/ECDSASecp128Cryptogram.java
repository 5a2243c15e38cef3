/*
 * Checks originality signatures on the secp128r1 curve. verifySignature has Crypto.getEcPubKey
 * turn the hex public key into an ECPublicKeySpec with the fixed SECP128R1 parameters, then hands
 * key, signature and data to Crypto.checkEcdsaSignature. Every failure path ends in false, so a
 * caller only ever gets a yes or a no.
 */
package com.ralvelor.nfclib.defaultimpl;

import com.ralvelor.nfclib.interfaces.IAsymmetricCryptoGram;

import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.EllipticCurve;

/**
 * Verifies the 32-byte ECDSA originality signatures (r || s) made over the secp128r1 curve. The
 * public key is an uncompressed point as 66 hex characters: "04", x and y.
 */
public class ECDSASecp128Cryptogram implements IAsymmetricCryptoGram {

	/** SEC 2 domain parameters of secp128r1, the same as {@code MFClassicEV1} uses. */
	private static final ECParameterSpec SECP128R1 = new ECParameterSpec(
			new EllipticCurve(
					new ECFieldFp(new BigInteger("fffffffdffffffffffffffffffffffff", 16)),
					new BigInteger("fffffffdfffffffffffffffffffffffc", 16),
					new BigInteger("e87579c11079f43dd824993c2cee5ed3", 16)),
			new ECPoint(new BigInteger("161ff7528b899b2d0c28607ca52c5b86", 16),
					new BigInteger("cf5ac8395bafeb13c02da292dded7a83", 16)),
			new BigInteger("fffffffe0000000075a30d1b9038a115", 16), 1);

	/**
	 * Package-private, so only classes of this package can create instances.
	 */
	ECDSASecp128Cryptogram() {
		super();
	}

	/**
	 * @return true if the signature is valid; false for a wrong signature, a key not in the
	 *         expected form, or no ECDSA provider for the curve
	 */
	@Override
	public boolean verifySignature(String publicKey, byte[] signature, byte[] data) {
		ECPublicKeySpec keySpec = Crypto.getEcPubKey(publicKey, SECP128R1);
		// A null spec from Crypto.getEcPubKey ends the check with false before any signature
		// engine is involved.
		if (keySpec == null) {
			return false;
		}
		try {
			return Crypto.checkEcdsaSignature(keySpec, signature, data);
		} catch (NoSuchAlgorithmException e) {
			return false;
		}
	}
}
