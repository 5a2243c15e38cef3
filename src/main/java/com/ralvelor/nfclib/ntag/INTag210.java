/*
 * Declares what an NTAG210-class tag offers on top of the common tag operations and the
 * originality check. That covers password and PACK setup and authentication, mirroring, access and
 * config protection, version and signature reads, fast reads, raw config-byte access and permanent
 * locking.
 */
package com.ralvelor.nfclib.ntag;

import com.ralvelor.nfclib.interfaces.IOriginalityChecker;

public interface INTag210 extends INTag, IOriginalityChecker {	
	void programPWDPack(byte[] password, byte[] pack);
	void enableMirroring(NTag210.MirrorType mirrorType, int mirrorPage, byte bytePosition);
	void setMirrorPage(int mirrorPage);
	void enablePasswordProtection(boolean enable, int startPageAddress);
	void setNegativePwdLimit(byte limit);
	void authenticatePwd(byte[] password, byte[] pack);
	NTag210.CardDetails getCardDetails();
	byte[] getVersion();
	void enableConfigPwdProtection(boolean enable);
	byte[] readSignature();
	byte[] fastRead(int fromPageAddress, int toPageAddress);
	byte[] getConfigBytes();
	void writeConfigBytes(byte[] mConfigBytes);
	void lockTheConfiguration();
	void makeCardReadOnly();
}
