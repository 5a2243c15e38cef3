package com.ralvelor.nfclib.ntag;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.interfaces.ILogger;

import java.util.Arrays;

public class NTag213F216F extends NTag213215216 implements INTag213F216F {

	private byte[] cachedLockPage = null;
	public enum FieldDetectConfig {
		NO_FIELD_DETECT((byte) 0x00), ENABLE_BY_FIRST_SOF((byte) 0x01), ENABLE_BY_TAG_SEL(
				(byte) 0x02), ENABLE_BY_FIELD_PRESENCE((byte) 0x03);

		byte value = 0x00;

		FieldDetectConfig(byte fieldDetectConfig) {
			this.value = fieldDetectConfig;
		}
	}

	NTag213F216F(CustomModules module, CardType cardType) {
		super(module, cardType);
	}

	/**
	 * Enable Sleep Mode for Tag .<br>
	 * when enable is set to true the sleep mode bit in the configuration page
	 * is set.
	 * <p>
	 * when enable is set to false :- NFC sleep mode will be disabled.
	 * </p>
	 * 
	 * @param enable
	 */
	@Override
	public void enableSleepMode(boolean enable) {

		if (cachedUid == null)
			cachedUid = readPage(configPage);
		byte[] dataBlock = Arrays.copyOfRange(cachedUid, 0, cachedUid.length);
		if (enable) {
			dataBlock[0] |= (byte) (1 << 3);
		} else {
			dataBlock[0] &= (byte) ((1 << 3) ^ 0xFF);
		}
		writeConfigPage(configPage, Arrays.copyOfRange(dataBlock, 0, 4), true);
		cachedUid = dataBlock;
	}
	
	/**
	 * Enable field detection feature for NTAG21x(F)
	 * 
	 * @param fdetType, fdetType type of field detection
	 * 
	 *            FDtype:
	 * 
	 *            00b: No Field detect
	 *            01b: Enable by First SOF
	 *            10b: Enable By Tag SEL
	 *            11b: Enable By Field Presence
	 */
	@Override
	public void enableFieldConfiguration(FieldDetectConfig fdetType) {

		if (cachedUid == null)
			cachedUid = readPage(configPage);
		byte[] dataBlock = Arrays.copyOfRange(cachedUid, 0, cachedUid.length);

		dataBlock[0] = (byte) (dataBlock[0] & 0xFC);
		dataBlock[0] = (byte) (dataBlock[0] | fdetType.value);

		writeConfigPage(configPage, Arrays.copyOfRange(dataBlock, 0, 4), true);
		cachedUid = dataBlock;

	}
	
	@Override
	public void makeCardReadOnly() {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTAG", "Making Card Read Only :");
		if (cachedLockPage == null)
			cachedLockPage = readPage(2);
		byte[] dataBlock = Arrays.copyOfRange(cachedLockPage, 0,  cachedLockPage.length);
		dataBlock[2] = (byte) (dataBlock[2] | 0xF8);
		dataBlock[3] = (byte) (dataBlock[3] | 0xFF);
		writeConfigPage(2, Arrays.copyOfRange(dataBlock, 0, 4), true);
		
		if (cachedPageData == null)
			cachedPageData = readPage(dynamicLockPage);
		dataBlock = Arrays.copyOfRange(cachedPageData, 0,  cachedPageData.length);
		
		dataBlock[0] = (byte) (dataBlock[0] | dynamicLockByte0);
		dataBlock[1] = (byte) (dataBlock[1] | dynamicLockByte1);

		writeConfigPage(dynamicLockPage, Arrays.copyOfRange(dataBlock, 0, 4), true);
		cachedPageData = dataBlock;
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTAG", "write RESULT: SUCCESS " + true);
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTAG", "lockPage RESULT" + "SUCCESS");

	}
	
	@Override
	public void lockTheBlockingOfAllDynamicPages(){
		byte[] res = readPage(dynamicLockPage);
		byte[] dataBlock = Arrays.copyOfRange(res, 0, res.length);
		if (cardType == CardType.NTag213F) {
			dataBlock[2] = (byte) (dataBlock[2] | 0x3F);
		} else if (cardType == CardType.NTag216F) {
			dataBlock[2] = (byte) (dataBlock[2] | 0x7F);
		}
		writeConfigPage(dynamicLockPage, Arrays.copyOfRange(dataBlock, 0, 4), true);
	}
}
