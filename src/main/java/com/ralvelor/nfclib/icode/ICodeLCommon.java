/*
 * Builds and sends ICODE custom commands through the inherited rawCommand. It manages passwords of
 * three types: EAS/AFI, destroy and privacy. Each password can be set, written and locked. It also
 * writes the EAS ID, performs inventory page reads and raises the EAS alarm. Password methods put
 * a one-byte type selector in front of the caller's bytes, and lock methods send the selector
 * alone. Inventory page reads assemble the optional AFI and mask bytes first, then the block
 * range, and log through the modules field that ICodeCommon's constructor sets.
 */
package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.interfaces.ILogger;

/**
 * @class ICodeLCommon
 * 
 *        Generic class; used by higher classes as a helper. Do not use directly
 *        in application. Instead use the relevant icode card classes.
 */
@SuppressWarnings("deprecation")
abstract class ICodeLCommon extends ICodeCommon implements ICodeLOperations {

	/**
	 * Constructor for ICodeLCommon
	 * 
	 * @param module
	 *            module instance.
	 */
	public ICodeLCommon(CustomModules module) {
		super(module);
	}

	
	/**
	 * The payload is the type byte 0x10 followed by the password, so a 4-byte password gives the 5
	 * bytes {0x10, p0, p1, p2, p3}. A null password throws NullPointerException at
	 * password.length, before any command is sent. The card response is discarded.
	 */
	public void setPasswordEASAFI(byte[] password) {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeLCommon", "setPasswordEasAfi");
		byte[] setPasswordEasAfi = new byte[password.length + 1];
		// password type: AFI/EAS
		setPasswordEasAfi[0] = 0x10;
		System.arraycopy(password, 0, setPasswordEasAfi, 1, password.length);

		// 0xB3: SET PASSWORD
		rawCommand((byte) 0xB3, (byte) 0x20,
				setPasswordEasAfi);
	}

	/**
	 * Uses the same layout as setPasswordEASAFI but with type byte 0x08, and discards the response
	 * from 0xB3.
	 */
	public void setPasswordDestroy(byte[] password) {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeLCommon", "setPasswordDestroy");
		byte[] setPasswordDestroy = new byte[password.length + 1];
		// password type: destroy
		setPasswordDestroy[0] = 0x08;
		System.arraycopy(password, 0, setPasswordDestroy, 1, password.length);

		rawCommand((byte) 0xB3, (byte) 0x20,
				setPasswordDestroy);
	}

	public void setPasswordPrivacy(byte[] password) {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeLCommon", "setPasswordPrivacy");
		byte[] setPasswordPrivacy = new byte[password.length + 1];
		// password type: privacy
		setPasswordPrivacy[0] = 0x04;
		System.arraycopy(password, 0, setPasswordPrivacy, 1, password.length);

		rawCommand((byte) 0xB3, (byte) 0x20,
				setPasswordPrivacy);
	}

	/**
	 * Sends 0xB4 rather than 0xB3, with the same type-plus-password layout. The three write
	 * methods differ only in their type byte: 0x10, 0x08 or 0x04.
	 */
	public void writePasswordEASAFI(byte[] password) {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeLCommon", "writePasswordEasAfi");
		byte[] writePasswordEasAfi = new byte[password.length + 1];
		writePasswordEasAfi[0] = 0x10;
		System.arraycopy(password, 0, writePasswordEasAfi, 1, password.length);
		// 0xB4: WRITE PASSWORD
		rawCommand((byte) 0xB4, (byte) 0x20,
				writePasswordEasAfi);
	}

	public void writePasswordDestroy(byte[] password) {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeLCommon", "writePasswordDestroy");
		byte[] writePasswordDestroy = new byte[password.length + 1];
		writePasswordDestroy[0] = 0x08;
		System.arraycopy(password, 0, writePasswordDestroy, 1, password.length);
		rawCommand((byte) 0xB4, (byte) 0x20,
				writePasswordDestroy);
	}

	public void writePasswordPrivacy(byte[] password) {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeLCommon", "writePasswordPrivacy");
		byte[] writePasswordPrivacy = new byte[password.length + 1];
		writePasswordPrivacy[0] = 0x04;
		System.arraycopy(password, 0, writePasswordPrivacy, 1, password.length);
		rawCommand((byte) 0xB4, (byte) 0x20,
				writePasswordPrivacy);
	}

	/**
	 * Lock commands carry only the one-byte type selector and no password bytes.
	 */
	public void lockPasswordEASAFI() {
		// 0xB5: LOCK PASSWORD
		rawCommand((byte) 0xB5, (byte) 0x20,
				new byte[] { 0x10 });
	}

	public void lockPasswordDestroy() {

		rawCommand((byte) 0xB5, (byte) 0x20,
				new byte[] { 0x08 });

	}

	public void lockPasswordPrivacy() {
		rawCommand((byte) 0xB5, (byte) 0x20,
				new byte[] { 0x04 });
	}

	/**
	 * Passes easId through unchanged as the 0xA7 payload and returns the card response. Its length
	 * is not checked here.
	 */
	public byte[] writeEASId(byte[] easId) {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeLCommon", "writeEasId easId: "
				+ CustomModules.getUtility().dumpBytes(easId));
		// 0xA7: WRITE EAS ID
		return rawCommand((byte) 0xA7,
				(byte) 0x20, easId);
	}


	/**
	 * The payload order is the afi byte if flag 0x10 is set, then maskLength and the mask bytes if
	 * maskLength > 0, then firstBlockNo and noOfBlocks. For example, flags 0x10 with maskLength 16
	 * and a 2-byte mask gives flags 0x14 and securityParams {afi, 16, m0, m1}, followed by the
	 * block pair.
	 */
	public byte[] inventoryPageRead(byte flags, byte afi, byte firstBlockNo,
			byte noOfBlocks, byte maskLength, byte[] maskValue) {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeLCommon", "inventoryPageRead flags: " + flags
				+ "afi: " + afi + "firstBlockNo: " + firstBlockNo + "noOfBlocks: "
				+ noOfBlocks + "masklength: " + maskLength + "maskValue: "
				+ CustomModules.getUtility().dumpBytes(maskValue));

		// Always set the option flag
		flags = (byte) (flags | 0x04);

		int afiPresent;
		int i = 0;

		// 0x10: AFI flag
		afiPresent = flags & 0x10;
		int maskValueLength = maskValue != null ? maskValue.length : 0;
		// The extra slot holds maskLength. When maskLength is 0 that slot stays zero, so a null
		// mask with no AFI flag yields securityParams {0}.
		byte[] securityParams = new byte[afiPresent != 0 ? maskValueLength + 2
				: maskValueLength + 1];

		// Add afi to params only if flag is set.
		if (afiPresent != 0) {
			securityParams[i++] = afi;
		}
		if (maskLength > 0) {
			securityParams[i++] = maskLength;
			// Copies maskValueLength bytes (the mask array's own length), not maskLength bytes.
			// The array's size therefore sets the payload size.
			System.arraycopy(maskValue, 0, securityParams, i, maskValueLength);

		}

		byte[] params = CustomModules.getUtility().append(new byte[][] { securityParams,
				{ firstBlockNo, noOfBlocks } });
		// 0xB0: INVENTORY PAGE READ
		return rawCommand((byte) 0xB0, flags, params);
	}

	/**
	 * Builds its payload exactly as inventoryPageRead does; only the command code differs (0xB1
	 * instead of 0xB0).
	 */
	public byte[] fastInventoryPageRead(byte flags, byte afi,
			byte firstBlockNo, byte noOfBlocks, byte maskLength,
			byte[] maskValue) {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeLCommon", "fastinventoryPageRead flags: " + flags
				+ "afi: " + afi + "firstBlockNo: " + firstBlockNo + "noOfBlocks: "
				+ noOfBlocks + "masklength: " + maskLength + "maskValue: "
				+ CustomModules.getUtility().dumpBytes(maskValue));

		// Always set the option flag
		flags = (byte) (flags | 0x04);

		int afiPresent;
		int i = 0;

		// 0x10: AFI flag
		afiPresent = flags & 0x10;
		int maskValueLength = maskValue != null ? maskValue.length : 0;
		byte[] securityParams = new byte[afiPresent != 0 ? maskValueLength + 2
				: maskValueLength + 1];

		// Add afi to params only if flag is set.
		if (afiPresent != 0) {
			securityParams[i++] = afi;
		}
		if (maskLength > 0) {
			securityParams[i++] = maskLength;
			System.arraycopy(maskValue, 0, securityParams, i, maskValueLength);

		}

		byte[] params = CustomModules.getUtility().append(new byte[][] { securityParams,
				{ firstBlockNo, noOfBlocks } });
		// 0xB1: FAST INVENTORY PAGE READ
		return rawCommand((byte) 0xB1, flags, params);
	}

	/**
	 * Bit 0x20 is always set in flags. The payload is afi plus values only when the caller's flags
	 * include 0x40; otherwise an empty payload is sent, and afi and values are ignored.
	 */
	public byte[] easAlarm(byte flags, byte afi, byte[] values) {
		byte[] newAfiMask = new byte[0];
		flags = (byte) (flags | 0x20);

		if ((flags & 0x40) != 0) {
			newAfiMask = CustomModules.getUtility().append(afi, values);
		}
		// 0xA5: EAS ALARM
		return rawCommand((byte) 0xA5, flags, newAfiMask);
	}
}
