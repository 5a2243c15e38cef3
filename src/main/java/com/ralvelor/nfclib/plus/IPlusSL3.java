package com.ralvelor.nfclib.plus;

import com.ralvelor.nfclib.interfaces.IKeyData;

/**
 * Plus SL3 interface with all functionalities specific to PlusEV1SL3 and PlusSL3
 * 
 */
public interface IPlusSL3 extends IPlus{

	/**
	 * This enum defines the read modes
	 * Encrypted_ResponseMACed_CommandMACed : Response from the card is encrypted and MACed. The command is MACed
	 * Encrypted_ResponseMACed_CommandNonMACed : Response from the card is encrypted and MACed. The command is not MACed
	 * Encrypted_ResponseNonMACed_CommandMACed : Response from the card is encrypted. The response is not MACed. The command is MACed
	 * Encrypted_ResponseNonMACed_CommandNonMACed : Response from the card is encrypted. The response is not MACed. The command is not MACed
	 * Plain_ResponseMACed_CommandMACed : Response from the card is Plain but MACed. The command is MACed
	 * Plain_ResponseMACed_CommandNonMACed : Response from the card is Plain but MACed. The command is not MACed
	 * Plain_ResponseNonMACed_CommandNonMACed : Response from the card is Plain. The response is not MACed. The command is not MACed
	 * Plain_ResponseNonMACed_CommandMACed : Response from the card is Plain. The response is not MACed. The command is MACed
	 */
	public enum ReadMode { Encrypted_ResponseMACed_CommandMACed, Encrypted_ResponseMACed_CommandNonMACed, Encrypted_ResponseNonMACed_CommandMACed, Encrypted_ResponseNonMACed_CommandNonMACed, Plain_ResponseMACed_CommandMACed, Plain_ResponseMACed_CommandNonMACed, Plain_ResponseNonMACed_CommandNonMACed, Plain_ResponseNonMACed_CommandMACed };

	/**
	 * This enum defines the write modes
	 * Encrypted_ResponseMACed : Data is written encrypted and the response is MACed
	 * Encrypted_ResponseNonMACed : Data is written encrypted and the response not MACed
	 * Plain_ResponseMACed : Data is written in plain and the response is MACed
	 * Plain_ResponseNonMACed : Data is written in plain and the response not MACed
	 */
	public enum WriteMode { Encrypted_ResponseMACed, Encrypted_ResponseNonMACed, Plain_ResponseMACed, Plain_ResponseNonMACed };

	/**Authenticate method.
	 * @param blockNumber block of interest
	 * @param cardKey IKeyData for the AES-128 key
	 * @param previousIV previous initialization vector
	 */
	void authenticateFirst(int blockNumber, IKeyData cardKey, byte[] previousIV);

	/**
	 * Method used to read data from the PICC using CMAC for authenticity protection.
	 * @param readMode the mode (mixture from response type (ResponseMACed/ResponseNonMACed), command (CommandMACed/CommandNonMACed) and encryption (Encrypted/Plain) )  used by the selected card to get the data
	 * @param blockAddr absolute block address
	 * @return data read from the selected block (or MAC' if readMode is *_ResponseNonMACed_CommandNonMACed
	 */
	byte[] read(ReadMode readMode, int blockAddr);

	/**
	 * Method used to write data to the PICC using MAC for authenticity protection.
	 * @param writeMode the mode (mixture from response type (ResponseMACed/ResponseNonMACed), encryption (Encrypted/Plain) )  used by the selected card to write the data
	 * @param blockAddr absolute block address
	 * @param newData data written at the selected block
	 */
	void write(WriteMode writeMode, int blockAddr, byte[] newData);

	/**
	 * Method to change AES-128 key for one block. This function does not wait for the PICC response after changing the key in
	 * order to overcome the hard reset of the PICC due to unsuccessful key change operation.
	 * @param isControl <code>true</code> Change the authentication/control key <code>false</code> Change the key specified in access bits
	 * @param blockAddr absolute block address
	 * @param keyData data containing the </b>full</b> block written
	 */
	void changeKey(boolean isControl,int blockAddr,	byte[] keyData);

	/**
	 * Method used to read multiple blocks at the same time using CMAC for authenticity protection.
	 * @param readMode the  communication mode (mixture from Full/Mac, Cmd/CmdMac) used by the selected card to get the data
	 * @param blockAddr first block address to be read
	 * @param length number of bytes to be read
	 * @return data from the selected block/blocks
	 */
	byte[] multiBlockRead(ReadMode readMode, int blockAddr, int length);

	/**
	 * Method used to write multiple blocks at the same time using CMAC for authenticity protection.
	 * @param writeMode the  communication mode (mixture from Full/Mac, Cmd/CmdMac) used by the selected card to write the data
	 * @param blockAddr first block address to be written
	 * @param noOfBlocks number of block to be written
	 * @param data data written at the selected block
	 */
	void multiBlockWrite(WriteMode  writeMode, int blockAddr, int noOfBlocks, byte[] data);

	/**
	 * This method reads the content of a value block and extracts all fields of it by interpretation.
	 * @param readMode the read mode (mixture from response type (ResponseMACed/ResponseNonMACed), command (CommandMACed/CommandNonMACed) and encryption (Encrypted/Plain) )  used by the selected card to get the data
	 * @param blockAddr block of the value block
	 * @return ValueBlockInfo containing the extracted value and backup address
	 */
	ValueBlockInfo readValue(ReadMode readMode, int blockAddr);

	/**
	 * This method writes a value block with the provided value and backup address fields using MAC for authenticity protection.
	 * @param writeMode the write mode (mixture from response type (ResponseMACed/ResponseNonMACed), encryption (Encrypted/Plain) )  used by the selected card to write the data
	 * @param blockAddr block of the value block
	 * @param value value stored in the value block
	 * @param backupBlockAddr backup address field in the value block
	 */
	void writeValue(WriteMode writeMode, int blockAddr, int value,byte backupBlockAddr);

	/**
	 * This method writes a value block with the provided value and backup address fields using MAC for authenticity protection.
	 * @param writeMode the write mode (mixture from response type (ResponseMACed/ResponseNonMACed), encryption (Encrypted/Plain) )  used by the selected card to write the data
	 * @param blockAddress block of the value block
	 * @param vBlk value block object stored in the value block
	 */
	void writeValue(WriteMode writeMode, int blockAddress, ValueBlockInfo vBlk);

	/**
	 * <p>Method used to increment a value block using CMAC for authenticity protection.
	 * If overflow occurs while incrementing, the block content is set to zero</p>
	 *
	 * <p>Please note: depending on the PICC used after increment block must be transferred back to memory.</p>
	 * @param sendCmdMAC <code>true</code> if the command is MACed <code>false</code> the command is not MACed
	 * @param blockAddr block to be incremented
	 * @param value value to be added
	 */
	void increment(boolean sendCmdMAC, int blockAddr, int value);

	/**
	 * <p>Method used to decrement a value block using CMAC for authenticity protection.
	 * If underflow occurs while decrementing, the block content is set to zero</p>
	 *
	 * <p>Please note: depending on the PICC used after decrement block must be transferred back to memory.</p>
	 * @param sendCmdMAC <code>true</code> if the command is MACed <code>false</code> the command is not MACed
	 * @param blockAddr block to be decremented
	 * @param value value to be subtracted
	 */
	void decrement(boolean sendCmdMAC, int blockAddr, int value);

	/**
	 * Method used to transfer the value of the transfer buffer to a value block using MAC for authenticity protection.
	 * @param sendCmdMAC <code>true</code> if the command is MACed <code>false</code> the command is not MACed
	 * @param blockAddr block to transfer data to
	 */
	void transfer(boolean sendCmdMAC, int blockAddr);

	/**Method used to increment a value block using CMAC for authenticity protection and transfer the result to the selected block.
	 * @param sendCmdMAC <code>true</code> if the command is MACed <code>false</code> the command is not MACed
	 * @param sourceBlock value block to be incremented
	 * @param percentValue increment value
	 * @param destBlock value block used as target for incrementation
	 */
	void incrementTransfer(boolean sendCmdMAC, int sourceBlock,
			int percentValue, int destBlock);

	/**
	 * Method used to decrement a value block using CMAC for authenticity protection and transfer the result to the selected block.
	 * @param sendCmdMAC <code>true</code> if the command is MACed <code>false</code> the command is not MACed
	 * @param sourceBlock value block to be decremented
	 * @param percentValue decrement value
	 * @param destBlock value block used as target for decrementation
	 */
	void decrementTransfer(boolean sendCmdMAC, int sourceBlock,
			int percentValue, int destBlock);

	/**
	 * Method used to restore a value block using CMAC for authenticity protection.
	 * @param sendCmdMAC <code>true</code> if the command is MACed <code>false</code> the command is not MACed
	 * @param blockAddr value block to be restored
	 */
	void restore(boolean sendCmdMAC, int blockAddr);

	/**
	 * Method to reset the crypto context.
	 */
	void resetAuth();

	/**
	 * Method used to convert logical sector addresses to absolute block addresses for key retrieval/change for SL3 cards so that AES keys for blocks in a given sector are obtained
	 * @param sectorNumber sector number to be converted
	 * @return absolute AES key retrieval block corresponding to provided sector number
	 */
	int sectorNumberToBlockNumberForAESKeys(byte sectorNumber);
}
