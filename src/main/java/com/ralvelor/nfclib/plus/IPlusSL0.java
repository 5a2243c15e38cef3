package com.ralvelor.nfclib.plus;

/**
 * Plus SL0 interface with all functionalities specific to PlusEV1SL0 and PlusSL0
 * 
 */
public interface IPlusSL0 extends IPlus {

	/**
	 * Perso write method used for personalization of card
	 * @param blockNo int, represents block number
	 * @param blocksData Plain data to be written
	 * @return true if successful
	 */
	boolean writePerso(int blockNo, byte[] blocksData); 

	/**
	 * Commit the perso data to the card.
	 * After issuing this command on the card, the card will permanently be in SL3 mode.
	 */
	void commitPerso();
}
