package com.ralvelor.nfclib.ndef;

/**
 * An NDEF message as the cards store it.
 */
public interface INdefMessage {

	/**
	 * @return the encoded NDEF message
	 */
	public abstract byte[] toByteArray();
}
