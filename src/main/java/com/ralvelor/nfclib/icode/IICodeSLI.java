/*
 * Adds the multi-block and inventory-with-read commands. Block numbers and counts are bytes
 * everywhere except getMultipleBlockSecurityStatus, which takes ints.
 */
package com.ralvelor.nfclib.icode;

/**
 * ICODE SLI specific commands.
 */
public interface IICodeSLI extends IICode {

	public byte[] readMultipleBlocks(byte flags, byte firstBlockNumber, byte numberOfBlocks);

	public byte[] getMultipleBlockSecurityStatus(byte flags, int firstBlockNumber, int numberOfBlocks);

	public byte[] inventoryRead(byte flags, byte afi, byte maskLength, byte[] mask, byte firstBlockNumber, byte numberOfBlocks);

	public byte[] fastInventoryRead(byte flags, byte afi, byte maskLength, byte[] mask, byte firstBlockNumber, byte numberOfBlocks);
}
