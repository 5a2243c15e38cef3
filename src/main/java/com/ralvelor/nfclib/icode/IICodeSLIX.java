package com.ralvelor.nfclib.icode;

/**
 * Abstracts different operations that can be performed for ICODE SLIX IC
 * 
 */
public interface IICodeSLIX extends ICodeRandom {


	/**
	 * Sets the EAS/AFI password.
	 *
	 * @param password XOR-ed password
	 */
	public void setPasswordEASAFI(byte[] password);

	/**
	 * Returns unique identification number (UID) of the EAS
	 * @param flags UID flags
	 * @param afi Application Family Identifier.
	 * @param secondByte option byte
	 * @param mask mask value for search
	 * @param firstBlockNumber first block to read.
	 * @param numBlocks total number of blocks to read.
	 * @return response data of the EAS item
	 */
	public byte[] inventoryRead(byte flags, byte afi, byte secondByte, byte[] mask, byte firstBlockNumber, byte numBlocks);

	/**
	 * Provides a fast method of reading multiple lock bits from multiple
	 * blocks from various EAS items in close proximity in a single operation.
	 * @param RfFlags the RF specific flags
	 * @param afi indicate whether AFI has to be used
	 * @param mskLength the length of the maskValue
	 * @param maskValue the mask value matched for search
	 * @param startBlockNo Indicate the first block address to read.
	 * @param numBlocks Indicate the total number of blocks to read.
	 * @return array consisting of unique identification number and corresponding lock bits
	 */
	public byte[] fastInventoryRead(byte RfFlags,byte afi,byte mskLength,byte[] maskValue,byte startBlockNo,byte numBlocks);

	/**
	 * read multiple blocks
	 * @param RFFlags the RF specific flags
	 * @param startBlockNo Indicate the first block address to read.
	 * @param numberOfBlocks Indicate the total number of blocks to read.
	 * @return the requested blocks
	 */
	public byte[] readMultipleBlocks(byte RFFlags,int startBlockNo,int numberOfBlocks);

	/**
	 * Protects the AFI.
	 * @return byte[]
	 */
	public byte[] passwordProtectAFI();


	/**
	 * Returns lock bits of blocks.
	 * @param flags byte value to indicate the specific RF flags.
	 * @param firstBlockNumber first block to read.
	 * @param numberOfBlocks total number of blocks to read.
	 * @return array consisting lock bits of the blocks
	 */
	public byte[] getMultipleBlockSecurityStatus(byte flags, int firstBlockNumber, int numberOfBlocks);

	/**
	 * Writes the EAS/AFI password.
	 *
	 * @param password password
	 */
	public void writePasswordEASAFI(byte[] password);
	/**
	 * Locks the EAS/AFI password.
	 */
	public void lockPasswordEASAFI();
}
