/*
 * Builds on the NTAG203 interface. The originality check comes with no key, a byte array key or a
 * string key, and the signature can be read, written and locked.
 */
package com.ralvelor.nfclib.ntag;

import com.ralvelor.nfclib.interfaces.IOriginalityChecker;

/**
 * NTAG210u specific commands: signature and originality check.
 */
public interface INTag210u extends INTag203x, IOriginalityChecker {

	boolean doOriginalityCheck(byte[] originalityKey);

	boolean doOriginalityCheck(String originalityKey);

	byte[] readSignature();

	void writeSignature(byte[] signature);

	void lockSignature(NTag210u.LockSignatureType locksignType);

	byte[] getVersion();
}
