package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;

/**
 * Class implements 'ICode SLIL specific extended Command set' Specific cards
 * selected using select/connect methods
 * 
 * 
 */
public class ICodeSLIL extends ICodeLCommon implements IICodeSLIL {

	/**
	 * Constructor.
	 * 
	 * @param iCustomModules
	 *            of type CustomModules
	 */
	ICodeSLIL(CustomModules iCustomModules) {
		super(iCustomModules);
		cardType = CardType.ICodeSLIL;
		blockSize = 4;
		// 8 blocks of 4 bytes gives 32 bytes of user memory.
		numBlocks = 8;
	}

	/**
	 * Destroy the ICODE tag.
	 * 
	 * @return response
	 */
	@Override
	public byte[] destroy() {
		// Flags are fixed at 0x20 and no payload is sent, so the caller cannot choose other
		// request flags.
		return rawCommand((byte) 0xB9, (byte) 0x20, new byte[] {});
	}

	/**
	 * @return Response.
	 */
	@Override
	public byte[] enablePrivacy() {
		return rawCommand((byte) 0xBA, (byte) 0x20, new byte[] {});
	}
}
