package com.ralvelor.nfclib.desfire;

/**
 * Key settings of a DESFire PICC or application, as sent with ChangeKeySettings and
 * CreateApplication.
 */
public abstract class EV1KeySettings {

	/**
	 * @return the settings encoded as the card expects them
	 */
	public abstract byte[] toByteArray();
}
