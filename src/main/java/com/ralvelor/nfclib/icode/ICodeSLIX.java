/*
 * Builds ICODE SLIX requests and sends each one through the inherited rawCommand. The requests
 * cover setting, writing and locking the EAS/AFI password, multi-block reads and security status,
 * AFI password protection, and the two inventory reads. The constructor fixes the card type and 28
 * blocks of 4 bytes, and it stores the modules reference used for debug logging. The three
 * password methods discard the tag's response. The other methods return the response, or a fixed
 * array for a zero-block read.
 */
package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.interfaces.ILogger;

/**
 *           Class implements 'ICode SLIX specific extended Command set'
 *         Specific cards selected using select/connects method in ICodeFactory
 *          (Singleton class)
 * 
 */
public class ICodeSLIX extends ICodeCommon implements IICodeSLIX{

	/**
	 * Constructor for ICODECARD
	 * @param iCustomModules - object containing custom module objects like 
	 * 	utilities,transceiver,reader,logger
	 */
	ICodeSLIX(CustomModules iCustomModules) {
		super(iCustomModules);
		// Assigned again after super(...), so this class's methods log through the modules passed
		// in here.
		modules = iCustomModules;
		cardType = CardType.ICodeSLIX;
		blockSize = 4;
		numBlocks = 28;
	}


	@Override
	public void setPasswordEASAFI(byte[] password) {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeSLIX","setPasswordEasAfi xorPassword: "+CustomModules.getUtility().dumpBytes(password));
		// The payload is the byte 0x10 followed by the password; a 4-byte password gives a 5-byte
		// request, sent as command 0xB3 with flags 0x20.
		byte[] reqData = new byte[password.length + 1];
		reqData[0] = (byte) 0x10;
		System.arraycopy(password, 0, reqData, 1, password.length);
		// The response from rawCommand is discarded, so callers get no status back from this
		// method.
		rawCommand((byte) 0xB3, (byte) 0x20, reqData);
	}

	@Override
	public void writePasswordEASAFI(byte[] password) {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeSLIX","writePasswordEasAfi password: "+CustomModules.getUtility().dumpBytes(password));
		// Uses the same 0x10-plus-password layout as setPasswordEASAFI, sent as command 0xB4; its
		// response is also discarded.
		byte[] reqData = new byte[password.length + 1];
		reqData[0] = (byte) 0x10;
		System.arraycopy(password, 0, reqData, 1, password.length);
		rawCommand((byte) 0xB4, (byte) 0x20, reqData);
	}

	@Override
	public void lockPasswordEASAFI() {
		// Only the 0x10 byte is sent, with no password, as command 0xB5.
		rawCommand((byte) 0xB5, (byte) 0x20, new byte[] { (byte) 0x10 });
	}


	/* (non-Javadoc)
	 * @see com.ralvelor.nfclib.icode.IICodeSLIX#readMultipleBlocks(byte, int, int)
	 */
	@Override
	public byte[] readMultipleBlocks(byte flags, int firstBlocknumber, int numberofBlocks) {
		modules.getLogger().log(ILogger.LogLevel.DEBUG,"ICodeSLIX","readMultipleBlocks flags: "+flags+"firstBlocknumber: "+firstBlocknumber+" numberofBlocks: "+numberofBlocks);
		byte[] returndata = null;
		// Zero blocks returns a fixed two-byte array without any exchange with the tag.
		if (numberofBlocks == 0) {
			returndata = new byte[] { (byte) 0x01, (byte) 0x02 };
		} else {
			// The int arguments are narrowed to bytes after one is subtracted from the count:
			// firstBlocknumber 300 becomes 44 (300 − 256), and a count of 3 is sent as 2.
			returndata = rawCommand((byte) 0x23, flags, new byte[] {
					(byte) firstBlocknumber, (byte) (numberofBlocks - 1) });
		}
		return returndata;
	}

	/* (non-Javadoc)
	 * @see com.ralvelor.nfclib.icode.IICodeSLIX#getMultipleBlockSecurityStatus(byte, int, int)
	 */
	@Override
	public byte[] getMultipleBlockSecurityStatus(byte flags, int firstBlocknumber, int numberofBlocks) {
		modules.getLogger().log(ILogger.LogLevel.DEBUG,"ICodeSLIX","getMultipleBlockSecurityStatus flags: "+flags+"firstBlocknumber: "+firstBlocknumber+" numberofBlocks: "+numberofBlocks);
		// Uses the same first-block and count-minus-one payload as readMultipleBlocks, but with
		// command 0x2C.
		return rawCommand((byte) 0x2C, flags, new byte[] {
				(byte) firstBlocknumber, (byte) (numberofBlocks - 1) });
	}

	/* (non-Javadoc)
	 * @see com.ralvelor.nfclib.icode.IICodeSLIX#passwordProtectAFI()
	 */
	@Override
	public byte[] passwordProtectAFI() {
		// Sends an empty payload with fixed flags 0x60; this method takes no flags from the caller
		// and returns the raw response.
		return rawCommand((byte) 0xA6, (byte) 0x60, new byte[] {});
	}

	/* (non-Javadoc)
	 * @see com.ralvelor.nfclib.icode.IICodeSLIX#inventoryRead(byte, byte, byte, byte[], byte, byte)
	 */
	@Override
	public byte[] inventoryRead(byte flags, byte afi, byte maskLength, byte[] mask, byte firstblocknumber, byte numberofblocks) {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeSLIX",
				"inventoryRead PARAMETERS: flags :" + flags +"mask: "+ CustomModules.getUtility().dumpBytes(mask)+"firstblocknumber "+firstblocknumber+"numberofblocks: "+numberofblocks);
		// Works as in ICodeSLI.inventoryRead: bit 0x04 is forced on, and bit 0x10 decides whether
		// the AFI byte comes first in the payload.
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
		// With no AFI flag, maskLength 0 and an empty mask, requestdata is a single zero byte,
		// which still comes before the two block bytes.
		if(maskLength>0){
			requestdata[iterator++]=(maskLength);
			System.arraycopy(mask, 0, requestdata, iterator, mask.length);
		}
		// The block count is sent minus one, as in ICodeSLI.inventoryRead.
		return rawCommand(
				(byte) 0xA0,
				flags,
				CustomModules.getUtility()
						.append(new byte[][] {
								requestdata,
								CustomModules.getUtility().append(
										firstblocknumber,
										(byte) (numberofblocks - 1))}));
	}

	/* (non-Javadoc)
	 * @see com.ralvelor.nfclib.icode.IICodeSLIX#fastInventoryRead(byte, byte, byte, byte[], byte, byte)
	 */
	@Override
	public byte[] fastInventoryRead(byte flags, byte afi, byte maskLength, byte[] mask, byte firstblocknumber, byte numberofblocks) {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeSLIX",
				"inventoryRead PARAMETERS: flags :" + flags +"mask: "+ CustomModules.getUtility().dumpBytes(mask)+"firstblocknumber "+firstblocknumber+"numberofblocks: "+numberofblocks);
		// Builds the payload exactly as inventoryRead does; only the command code changes, to
		// 0xA1.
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
		// The copy is sized by mask.length, not maskLength, so the whole mask array is sent
		// whatever maskLength holds.
		if(maskLength>0){
			requestdata[iterator++]=(maskLength);
			System.arraycopy(mask, 0, requestdata, iterator, mask.length);
		}
		// The count is sent minus one here as well, matching ICodeSLI.fastInventoryRead.
		return rawCommand(
				(byte) 0xA1,
				flags,
				CustomModules.getUtility()
						.append(new byte[][] {
								requestdata,
								CustomModules.getUtility().append(
										firstblocknumber,
										(byte) (numberofblocks - 1))}));
	}
}
