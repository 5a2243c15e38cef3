/*
 * Adds password handling and protection switches to the NTAG I2C interface. The password methods
 * take pwd and pack arrays. The protection switches take enum values nested in NTAGI2Cplus, so the
 * allowed choices are fixed by those types. fastWrite takes the whole data array in one call.
 */
package com.ralvelor.nfclib.ntag;

import com.ralvelor.nfclib.interfaces.IOriginalityChecker;

/**
 * NTAG I2C plus specific commands: password protection, fast write and originality check.
 */
public interface INTAGI2Cplus extends INTagI2C, IOriginalityChecker {

	void programPWDPack(byte[] pwd, byte[] pack);

	void enablePasswordProtection(boolean enable, int fromPageAddress);

	byte[] readSignature();

	void authenticatePwd(byte[] pwd, byte[] pack);

	void enableConfigPwdProtection(boolean enable);

	void fastWrite(byte[] data);

	void setNegativePwdLimit(byte limit);

	void enablePwdProtection2k(NTAGI2Cplus.PasswordProtectionBit protectionBit);

	void enablePwdSRAMProtection(NTAGI2Cplus.PassThroughModePWDProtection protection);

	void enableNfcDisSector1(NTAGI2Cplus.NfcDisSec1 sec);

	void enablePwdI2CProtection(NTAGI2Cplus.ProtectionI2C protection);

	byte[] getConfiguration();

	byte[] getProtectionBits();
}
