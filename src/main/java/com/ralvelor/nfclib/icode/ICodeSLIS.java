package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;

/**
 * @external
 * 
 *           Class implements 'ICode SLIS specific extended Command set' 
 *           Specific cards selected using select/connect methods in ICondeFactory (singleton class)
 * 
 */
public class ICodeSLIS extends ICodeSCommon implements IICodeSLIS{

	/**
	 * @external
	 * @param iCustomModules - object containing custom module objects like 
	 * 							utilities,transceiver,reader,logger
	 */
	ICodeSLIS(CustomModules iCustomModules) {
		super(iCustomModules);
		cardType = CardType.ICodeSLIS;
		blockSize = 4;
		// 40 blocks of 4 bytes gives 160 bytes of user memory.
		numBlocks = 40;
	}

	// ============= Support methods which are unique to ICODE SLIS card

	@Override
	public byte[] readEPC(byte flags) {
		// The caller's flags are passed through unchanged, with an empty payload.
		return rawCommand((byte) 0xA8, flags, new byte[] {});
	}

	@Override
	public byte[] destroy() {
		// As with enablePrivacy below, flags are fixed at 0x20 and no payload is sent.
		return rawCommand((byte) 0xB9, (byte) 0x20, new byte[] {});
	}

	@Override
	public byte[] enablePrivacy() {
		return rawCommand((byte) 0xBA, (byte) 0x20, new byte[] {});
	}
}
