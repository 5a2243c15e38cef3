package com.ralvelor.nfclib.plus;

/**
 * Plus EV1 SL3 interface with all functionalities specific to Plus EV1 SL3.
 */
public interface IPlusEV1SL3 extends IPlusEV1, IPlusSL3 {

	/**
	 * Commits the reader ID to the card.
	 */
	void commitReaderID(int blockNumber, byte[] readerIdData);
}
