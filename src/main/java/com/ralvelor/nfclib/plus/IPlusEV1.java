package com.ralvelor.nfclib.plus;

import com.ralvelor.nfclib.interfaces.IKeyData;

/**
 * Plus EV1 interface with all functionalities common to PlusEV1 SL1, SL3 and SL0
 */
public interface IPlusEV1 extends IPlus {

	/**
	 * Selects the command set used for later calls, so it should be set before the commands that
	 * depend on it.
	 */
	void setCommandSet(CommandSet commandSet);

	byte[] getVersion();

	byte[] readSignature();

	boolean doAsymmetricOriginalityCheck(byte[] signature);

	void isoSelect(byte[] aid);

	void isoExternalAuthenticate(IKeyData keyData);
}
