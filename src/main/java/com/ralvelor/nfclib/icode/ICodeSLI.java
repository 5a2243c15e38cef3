/*
 * Builds ICODE SLI requests for multi-block reads, multi-block security status and the two
 * inventory-read variants, and passes each one to the inherited rawCommand with a command code,
 * request flags and a payload. The constructor fixes the card type and a memory layout of 28
 * blocks of 4 bytes. Every block count sent to the tag is reduced by one. Both inventory methods
 * share one payload layout: an optional AFI byte, then the mask length and mask, then the first
 * block and the count.
 */
package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.interfaces.ILogger;

/**
 *
 *             Class implements 'ICode SLI specific extended Command set' 
 *         Specific cards selected using select/connect methods in ICondeFactory
 *         (singleton class)
 * 
 */
public class ICodeSLI extends ICode implements IICodeSLI{

	/**
	 * Constructor for communication of Icodeslicard
	 * @param iCustomModules - object containing custom module objects like 
	 * 							utilities,transceiver,reader,logger
	 */
	ICodeSLI(CustomModules iCustomModules) {
		super(iCustomModules);
		// These fields are set after super(...) returns, so they replace anything the superclass
		// constructor assigned; 28 blocks of 4 bytes give 112 bytes of block memory.
		cardType = CardType.ICodeSLI;
		blockSize = 4;
		numBlocks = 28;
	}


	/* (non-Javadoc)
	 * @see com.ralvelor.nfclib.icode.IICodeSLI#readMultipleBlocks(byte, byte, byte)
	 */
	@Override
	public byte[] readMultipleBlocks(byte requestFlags, byte firstBlockNumber, byte numberOfBlocks) {
		modules.getLogger().log(ILogger.LogLevel.DEBUG,"ICodeSLI","readMultipleBlocks flags: "+requestFlags+"firstBlockNumber: "+firstBlockNumber+" numberOfBlocks: "+numberOfBlocks);
		byte[] returndata = null;
		// A count of zero returns a fixed two-byte array without contacting the tag, so the
		// minus-one encoding below never has to handle zero.
		if (numberOfBlocks == 0) {
			returndata = new byte[] { (byte) 0x01, (byte) 0x02 };
		} else {
			// Reading blocks 2 to 5 passes first block 2 and count 4, which sends the payload
			// {0x02, 0x03} with command 0x23.
			returndata = rawCommand((byte) 0x23, requestFlags, new byte[] {
					firstBlockNumber, (byte) (numberOfBlocks - 1) });
		}
		return returndata;
	}

	/* (non-Javadoc)
	 * @see com.ralvelor.nfclib.icode.IICodeSLI#getMultipleBlockSecurityStatus(byte, int, int)
	 */
	@Override
	public byte[] getMultipleBlockSecurityStatus(byte flags, int firstBlockNumber, int numberOfBlocks){
		modules.getLogger().log(ILogger.LogLevel.DEBUG,"ICodeSLI","getMultipleBlockSecurityStatus flags: "+flags+"firstBlockNumber: "+firstBlockNumber+" numberOfBlocks: "+numberOfBlocks);
		// Both int arguments are narrowed to one byte each, so only the low 8 bits of each value
		// reach the tag.
		return rawCommand((byte) 0x2C, flags, new byte[] { (byte) firstBlockNumber,
				(byte) (numberOfBlocks-1)});
	}


	/* (non-Javadoc)
	 * @see com.ralvelor.nfclib.icode.IICodeSLI#inventoryRead(byte, byte, byte, byte[], byte, byte)
	 */
	@Override
	public byte[] inventoryRead(byte flags, byte afi, byte maskLength, byte[] mask, byte firstblocknumber, byte numberofblocks) {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeSLI",
				"inventoryRead PARAMETERS: flags :" + flags +"mask: "+ CustomModules.getUtility().dumpBytes(mask)+"firstblockNumber "+firstblocknumber+"numberofblocks: "+numberofblocks);
		// flags is a copy of the caller's value, so forcing bit 0x04 here does not change the
		// caller's variable.
		flags |= (byte) 0x04;
		// Bit 0x10 of the flags decides whether the AFI byte leads the payload, and it adds one
		// byte to the buffer.
		boolean isAFI = (flags & 0x10) != 0 ? true : false;
		byte[] requestdata = null;
		int iterator = 0;
		if (isAFI) {
			requestdata = new byte[mask.length + 2];
			requestdata[iterator++] = afi;
		} else {
			requestdata = new byte[mask.length + 1];
		}
		// byte is signed, so the length byte and the mask are written only for maskLength 1 to
		// 127; otherwise the buffer after the optional AFI stays zero.
		if(maskLength>0){
			requestdata[iterator++]=(maskLength);
			System.arraycopy(mask, 0, requestdata, iterator, mask.length);
		}
		
		// With the AFI flag set, a 2-byte mask, maskLength 16, first block 0 and 4 blocks, the
		// payload is {afi, 16, m0, m1, 0x00, 0x03}.
		byte[] blockandnumber=CustomModules.getUtility().append(firstblocknumber, (byte)(numberofblocks-1));
		return rawCommand((byte) 0xA0, flags, CustomModules.getUtility()
				.append(new byte[][] { requestdata, blockandnumber }));
	}

	/* (non-Javadoc)
	 * @see com.ralvelor.nfclib.icode.IICodeSLI#fastInventoryRead(byte, byte, byte, byte[], byte, byte)
	 */
	@Override
	public byte[] fastInventoryRead(byte flags, byte afi, byte maskLength, byte[] mask, byte firstblocknumber, byte numberofblocks) {
		
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeSLI",
				"inventoryRead PARAMETERS: flags :" + flags +"mask: "+ CustomModules.getUtility().dumpBytes(mask)+"firstblocknumber "+firstblocknumber+"numberofblocks: "+numberofblocks);
		flags |= (byte) 0x04;
		boolean isAFI = (flags & 0x10) != 0 ? true : false;
		byte[] requestdata = null;
		int iterator = 0;
		if (isAFI) {
			requestdata = new byte[mask.length + 2];
			requestdata[iterator++] = afi;
		} else {
			requestdata = new byte[mask.length + 1];
		}
		if(maskLength>0){
			requestdata[iterator++]=(maskLength);
			System.arraycopy(mask, 0, requestdata, iterator, mask.length);
		}
		
		// Fast inventory read sends the block count minus one, the same as inventoryRead above.
		byte[] blockandnumber=CustomModules.getUtility().append(firstblocknumber, (byte)(numberofblocks-1));
		// The payload is the same as in inventoryRead; only the command code differs, 0xA1 instead
		// of 0xA0.
		return rawCommand((byte) 0xA1, flags, CustomModules.getUtility()
				.append(new byte[][] { requestdata, blockandnumber }));
		
	}
}
