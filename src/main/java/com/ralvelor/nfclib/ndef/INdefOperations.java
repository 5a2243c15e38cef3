package com.ralvelor.nfclib.ndef;

/**
 * Reading and writing the NDEF message of a card.
 */
public interface INdefOperations {

	/**
	 * Writes the message to the card, replacing the one stored there.
	 */
	public abstract void writeNDEF(INdefMessage ndefMessage);

	/**
	 * @return the NDEF message stored on the card
	 */
	public abstract INdefMessage readNDEF();
}
