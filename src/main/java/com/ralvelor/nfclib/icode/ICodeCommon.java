package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.CustomModules;

/**
 * @class ICodeCommon
 * 
 *        Generic class; used by higher classes as a helper. Do not use directly
 *        in application. Instead use the relevant icode card classes.
 */
@SuppressWarnings("unused")
abstract class ICodeCommon extends ICode implements ICodeRandom {

	/**
	 * Constructor for ICodeCommon
	 * 
	 * @param module
	 *            module instance.
	 */
	public ICodeCommon(CustomModules module) {
		// The module is passed to the superclass and also stored here, and the subclasses log
		// through it.
		super(module);
		this.modules = module;
	}

	/**
	 * The request has no parameters; flags are 0x20 as in the other custom commands.
	 */
	@Override
	public byte[] getRandomNumber() {
		// 0xB2: GET RANDOM NUMBER
		return rawCommand((byte) 0xB2,
				(byte) 0x20, new byte[] {});
	}

	/**
	 * Password protects the EAS with previously set password
	 * 
	 * @return response data from the card
	 */
	public byte [] passwordProtectEas () {
		// 0xA6: PASSWORD PROTECT EAS
		return rawCommand((byte) 0xA6,
				(byte) 0x20, new byte[] { });


	}
}
