package com.ralvelor.nfclib.plus;

/**
 * Plus EV1 SL0 interface with all functionalities specific to PlusEV1 SL0
 * 
 */
public interface IPlusEV1SL0 extends IPlusEV1, IPlusSL0 {

	/**
	 * Commit the perso data to the card.
	 * After issuing this command on the card, the card will permanently be in SL3 mode. 
	 * Authentication is required before presenting this command
	 * @param commitReaderId true - will commit the reader id, false -will not commit the reader id
	 */
	void commitPerso(boolean commitReaderId);
}
