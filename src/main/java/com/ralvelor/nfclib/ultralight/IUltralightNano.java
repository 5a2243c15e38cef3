/*
 * Adds version, signature and originality methods to IUltralight. The originality check has a
 * no-argument form and forms taking the public key as text or bytes, and signature locking uses
 * UltralightNano.LockSignatureType.
 */
package com.ralvelor.nfclib.ultralight;

import com.ralvelor.nfclib.interfaces.IOriginalityChecker;

/**
 * The IUltralightNano interface represents a MIFARE Ultralight Nano card: version, signature and
 * originality check.
 */
public interface IUltralightNano extends IUltralight, IOriginalityChecker {

	public boolean doOriginalityCheck(String publicKey);

	public boolean doOriginalityCheck(byte[] publicKey);

	public byte[] readSignature();

	public void writeSignature(byte[] signature);

	public void lockSignature(UltralightNano.LockSignatureType lockState);

	public byte[] getVersion();
}
