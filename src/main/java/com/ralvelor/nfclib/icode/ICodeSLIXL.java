package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.interfaces.ILogger;

/**
 * This class allows to perform operations for ICODE SLIX-L ICs.
 * 
 * This class shall not be instantiated directly.
 * 
 */
public class ICodeSLIXL extends ICodeLCommon implements IICodeSLIXL {


	/**
	 * Eight blocks of 4 bytes each.
	 */
	ICodeSLIXL(CustomModules modules){
		super(modules);
		cardType = CardType.ICodeSLIXL;
		blockSize=4;
		numBlocks=8;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public byte[] passwordProtectAfi(){
		// Sends no parameters, with flags 0x60 rather than the 0x20 used by the password commands.
		return rawCommand((byte)0xA6,(byte) 0x60,new byte[]{});
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public byte[] destroy(byte[] xorPassword){

		modules.getLogger().log(ILogger.LogLevel.DEBUG,"ICodeSLIXL", "destroy");
		// The XOR-ed password is sent as given, with no selector byte in front of it.
		return rawCommand((byte)0xB9,(byte) 0x20,xorPassword);

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public byte[] enablePrivacy(byte[] xorPassword) {

		modules.getLogger().log(ILogger.LogLevel.DEBUG,"ICodeSLIXL", "enablePrivacy");
		return rawCommand((byte)0xBA,(byte) 0x20,xorPassword);

	}
}
