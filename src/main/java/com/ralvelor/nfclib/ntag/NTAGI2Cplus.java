package com.ralvelor.nfclib.ntag;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.analytics.AnalyticsTracker;
import com.ralvelor.nfclib.exceptions.InvalidArgumentException;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.IAsymmetricCryptoGram;
import com.ralvelor.nfclib.interfaces.ILogger;
import com.ralvelor.nfclib.ndef.INdefMessage;
import com.ralvelor.nfclib.ndef.NdefMessageWrapper;

import java.util.Arrays;

public class NTAGI2Cplus extends NTagI2C implements INTAGI2Cplus {

	private static final int MASK_SOFT_RESET_I2C_REEAT_START = 0x80;
	private static final int MASK_FAST = 0x40;
	private static final int MASK_I2C_PWD_PROTECTION_TO_CONFIGPAGES = 0x0C;
	private static final int MASK_NFC_SECTOR_0 = 0xDF;
	private static final int MASK_PASS_THROUGH_PWD_PROTECTION_SRAM = 0xB;
	private static final int FLEXSEC = 248;
	private static final byte LOCKBITS_ALL = (byte) 127;
	private static final byte LOCKBITS_ALL_2K = (byte) 0xff;
	private int passwordPage = 0;
	private int passwordAckPage = 0;
	private int reservedA = 0;
	private byte[] configCache = null;
	private byte[] protectionCache = null;
	private boolean authenticated = false;
	private int auth0Page = 0;
	private int nfcDisSectorPage = 0;
	private int reservedB = 0;
	private int reservedC = 0;
	private int protectionPage = 0;
	private static final byte lookupTable[] = {
			
	};

 

	// GET_VERSION answers of NTAG I2C plus 1K (NT3H2111) and 2K (NT3H2211)
	private static final byte[] defaultBytesA = {0x00, 0x04, 0x04, 0x05, 0x02, 0x02, 0x13, 0x03};

	private static final byte[] defaultBytesB = {0x00, 0x04, 0x04, 0x05, 0x02, 0x02, 0x15, 0x03};

	
	
	NTAGI2Cplus(CustomModules customModules, CardType cardType) {
		super(customModules, cardType);

		this.cardType = cardType;
		auth0Page = 0xE3;
		nfcDisSectorPage = 0xE4;
		passwordPage = 0xE5;
		passwordAckPage = 0xE6;
		protectionPage = 0xE7;
		if (this.cardType == CardType.NTagI2CPlus1K) {
			currentSector = 0x00;
			blockSize = 16;
			pagesPerBlock = 2;
			dynamicLockPage = 0xE2;
			lockByte1Mask = 0x3F;
			pageSizeBytes = 1024;
			maxNdefLength = 0x378;
			unusedIntA = 0xE3;
			unusedIntB = 0xDE;
			firstUserPage = 0x04;
			lastUserPage = 0xE1;
			lastValidPage = 0xED;
			configPage = 232;
			sessionPage = 236;
			lastErrorText = "NT3H2111W0F[HK/TT]";
		} else if (this.cardType == CardType.NTagI2CPlus2K) {
			currentSector = 0x00;
			blockSize = 32;
			pagesPerBlock = 2;
			lockByte1Mask = 0x7F;
			pageSizeBytes = 2048;
			maxNdefLength = 1912;
			unusedIntA = 0x200;
			dynamicLockPage = 0xE2;
			configPage = 232;
			sessionPage = 236;
			unusedIntB = 0x1DE;

			firstUserPage = 0x04;
			lastUserPage = 0xE1;
			lastValidPage = 0xED;
			lastErrorText = "NT3H2211W0F[HK/TT]";
		}

	}

	/**
	 * 
	 * @return defaultBytesA
	 */
	static byte[] getDefaultBytesA() {
		return defaultBytesA;
	}

	/**
	 * 
	 * @return defaultBytesB
	 */
	static byte[] getDefaultBytesB() {
		return defaultBytesB;
	}

	/**
	 * This method write the password in the password page and
	 * PasswordACk(PACK) in the password acknowledgment page. However tag won't
	 * authenticate the password.
	 * 
	 * @param pwd
	 *            32-bit password value, should be 4 bytes
	 * @param pack
	 *            16-bit password acknowledge value, should be 2 bytes
	 */
	@Override
	public void programPWDPack(byte[] pwd, byte[] pack) {

		if (pwd.length != 4 || pack.length != 2) {
			throw new InvalidArgumentException(
					"Either Password length or Password Ack length is not valid  Valid values for pwd is 32 bit and pack is 16 bit.");
		}

		writeConfigPage(passwordPage, pwd, false);

		pack = Arrays.copyOfRange(pack, 0, 4);

		byte[] byteArrToWrite = pack;

		writeConfigPage(passwordAckPage, byteArrToWrite, false);

	}

	/**
	 * This method enables password protection for the user memory configurable
	 * from a defined page address onwards.
	 * 
	 * @param enable
	 *            false, for disabling password protection, true for
	 *            enabling.
	 * @param fromPageAddress
	 *            The first address to be defined for password protected memory,
	 *            from 00H to FFH.
	 */
	@Override
	public void enablePasswordProtection(boolean enable, int fromPageAddress) {
		if (fromPageAddress < 0x00 || fromPageAddress > 0xFF)
			throw new InvalidArgumentException(
					"mFromPageAddress is Ivalid , acceptable values are from 00h to FFh");
		if (configCache == null) {
			configCache = readPage(auth0Page);
		}
		byte[] configBytes = Arrays.copyOfRange(configCache, 0,
				configCache.length);

		configBytes[3] = (byte) fromPageAddress;
		writeConfigPage(auth0Page, Arrays.copyOfRange(configBytes, 0, 4), true);

		if (enable == true) {
			configBytes[4] = (byte) ((configBytes[4] | 0x80));
			modules.getLogger().log(
					ILogger.LogLevel.DEBUG,
					"NTAG",
					"write PARAMETERS: configBytes[4] |= 0x80: "
							+ CustomModules.getUtility().dumpBytes(configBytes));
			writeConfigPage(auth0Page + 1,
					Arrays.copyOfRange(configBytes, 4, 8), true);
		} else {
			configBytes[4] &= 0x7f;
			modules.getLogger().log(
					ILogger.LogLevel.DEBUG,
					"NTAG",
					"write PARAMETERS: configBytes[4] &= 0x7f: "
							+ CustomModules.getUtility().dumpBytes(configBytes));
			writeConfigPage(auth0Page + 1,
					Arrays.copyOfRange(configBytes, 4, 8), true);
		}
		configCache = configBytes;
	}

	/**
	 * This method performs asymmetric signature elliptic curve (ECC)
	 * signature-based originality check using the NXP originality check
	 * Elliptic curve key.
	 * 
	 * <br>
	 * It'll retrieve digital signature by calling readSignature() method. Get
	 * UID by calling getUID() method and pass it to
	 * IAsymmetricCryptoGram.verifySignature(String publicKey, byte[] signature,
	 * byte[] uid).<br>
	 * Returns true if verification succeeds, false otherwise.
	 * 
	 * 
	 */
	@Override
	public boolean doOriginalityCheck() {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTAG",
				"doOriginalityCheck...");

		boolean retVal = false;
		String resultString = "";
		try {
			byte[] signature = readSignature();
			byte[] uid = getUID();

			IAsymmetricCryptoGram cryptoGram = modules.getCrypto()
					.getECDSASecp128CryptoGram();

			// the public key is stored encoded and decoded here on use
			byte seed = lookupTable[5];
			int keyChar = seed * 3 + 48;
			int tableIndex = 3 - seed * 2;
			int keyLength = 66 - seed * 3;
			byte[] keyBytes = new byte[keyLength];
			int keyPos = 0;
			while (true) {
				tableIndex++;
				keyBytes[keyPos] = (byte) keyChar;
				if (keyPos == keyLength - 1) {
					break;
				}
				keyPos++;
				keyChar -= lookupTable[tableIndex];
			}
			retVal = cryptoGram.verifySignature(new String(keyBytes, 0).intern(), signature,
					uid);
			 
			if (retVal) {
				resultString = "signature verified with NXP Public key";
			} else {
				resultString = "Signature can't verified";
			}

		} catch (NxpNfcLibException ex) {
			resultString = "Tag does not support Read Signature command";
		}
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTAG",
				"doOriginalityCheck RESULT: verified" + resultString);
		return retVal;
	}

	/**
	 * This method returns the tag's digital signature.
	 * 
	 * @return signature
	 */
	@Override
	public byte[] readSignature() {
		// READ_SIG (0x3C) with address 0
		return exchangeApdu(new byte[] {(byte) 0x3C, 0x00});
	}

	/**
	 * This method checks the password for write protected memories or write,
	 * read protected memories
	 * 
	 * @param pwd
	 *            32-bit password value, should be 4 bytes
	 * @param pack
	 *            16-bit password acknowledge value, should be 2 bytes. Exception
	 *            will be thrown if response PACK is different from this one.
	 */

	@Override
	public void authenticatePwd(byte[] pwd, byte[] pack) {
		if (pwd.length != 4) {
			throw new InvalidArgumentException(
					"Password length is not valid  Valid values for pwd is 32 bit.");
		}

		byte[] resPack = exchangeApdu(CustomModules.getUtility().append(
				new byte[][] { { (byte) 0x1B }, pwd }));

		if (resPack.length != 2)
			throw new SecurityException("PACK length Error.");

		if (!Arrays.equals(resPack, pack)) {
			throw new SecurityException("Password Acknowledgement error.");
		}
		authenticated = true;
	}

	/**
	 * This method enables or disables authentication for the configuration
	 * pages by moving the AUTH0 address below or above the configuration page.
	 * 
	 * @param enable
	 *            true to protect the configuration pages, false to unprotect
	 *            them
	 */
	@Override
	public void enableConfigPwdProtection(boolean enable) {

		if (configCache == null) {
			configCache = readPage(auth0Page);
		}
		byte[] configBytes = Arrays.copyOfRange(configCache, 0,
				configCache.length);
		int auth0Parameter = CustomModules.getUtility().bytesToInt(
				new byte[] { configBytes[3] });
		if (enable == true) {
			if (auth0Parameter > auth0Page)
				configBytes[3] = (byte) auth0Page;
			writeConfigPage(auth0Page, Arrays.copyOfRange(configBytes, 0, 4),
					true);
		} else {
			if (auth0Parameter <= auth0Page)
				configBytes[3] = (byte) (auth0Page + 5);
			writeConfigPage(auth0Page, Arrays.copyOfRange(configBytes, 0, 4),
					true);

		}
		configCache = configBytes;
	}

	/**
	 * This method writes 16 contiguous pages in a single command execution.
	 * Pass through mode must be enabled.
	 * 
	 * @param data
	 *            64 bytes of data
	 */

	@Override
	public void fastWrite(byte[] data) {
		if (cardType == CardType.NTagI2CPlus1K
				|| cardType == CardType.NTagI2CPlus2K) {
			 
			AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*Fast write!@#$%^&*!@#$%^&*"
                    +"NTag210 plus");
		}

		byte[] configBytes;

		if (cachedUid == null) {
			cachedUid = exchangeApdu(new byte[] { (byte) 0x30, (byte) configPage });
			cachedUid = Arrays.copyOfRange(cachedUid, 0, 8);
		}
		configBytes = Arrays.copyOfRange(cachedUid, 0, cachedUid.length);
		modules.getLogger().log(
				ILogger.LogLevel.DEBUG,
				"NTAG",
				"configBytes PARAMETERS: "
						+ CustomModules.getUtility().dumpBytes(configBytes));
		int oldPagethroughModeFlag = (configBytes[0] >> 6) & 1;
		if ((byte) oldPagethroughModeFlag == 0x00) {
			throw new UsageException("Pass through mode is not enabled");
		}

		if (null == data || data.length != 64) {
			throw new UsageException("Data length Should be 64 bytes");
		}

		exchangeApdu(CustomModules.getUtility()
				.append(new byte[][] {
						{ (byte) 0xA6, (byte) 0xF0,
								(byte) 0xFF }, data }));
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTAG",
				"fastWrite RESULT: SUCCESS ");
	}

	/**
	 * This method reads the pages from firstPage up to secondPageAddress in a
	 * single command execution.
	 * 
	 * @param firstPage
	 * @param secondPageAddress
	 * @return ReadData
	 */

	@Override
	public byte[] fastRead(int firstPage, int secondPageAddress) {
		if (cardType == CardType.NTagI2CPlus1K
				|| cardType == CardType.NTagI2CPlus2K) {
			 
			AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*"
                    + "Fast read!@#$%^&*!@#$%^&*NTag210 plus");
		}
		return exchangeApdu(new byte[] { (byte) 0x3A,
				(byte) firstPage, (byte) secondPageAddress });

	}

	/**
	 * sets the number of consecutive negative password verifications before
	 * lockout.
	 * 
	 * @param limit
	 *            00h to 07h
	 */
	@Override
	public void setNegativePwdLimit(byte limit) {
		if (limit < 0x00 || limit > 0x07)
			throw new InvalidArgumentException(
					"limit is Invalid , acceptable values are from 00h to 07h");
		if (configCache == null) {
			configCache = readPage(auth0Page);
		}
		byte[] configBytes = Arrays.copyOfRange(configCache, 0,
				configCache.length);
		configBytes[4] = (byte) ((configBytes[4] & ~0x07) | limit);
		writeConfigPage(auth0Page + 1,
				Arrays.copyOfRange(configBytes, 4, 8), true);
		 
		configCache = configBytes;
	}

	/**
	 * This method disables locking and configuration of block of pages/ locking
	 * for static and CC page and dynamic pages
	 */

	@Override
	public void disableLockingAndConfiguration() {
		this.lockTheBlockingOfAllStaticPagesAndCCPage();
		this.lockTheBlockingOfAllDynamicPages();
	}

	/**
	 * lock the blocking of all Dynamic pages
	 */

	@Override
	public void lockTheBlockingOfAllDynamicPages() {

		byte[] dynLockBytes;

		if (cachedPageData == null) {
			cachedPageData = readPage(dynamicLockPage);
		}

		dynLockBytes = Arrays
				.copyOfRange(cachedPageData, 0, cachedPageData.length);
		modules.getLogger().log(
				ILogger.LogLevel.DEBUG,
				"NTAG",
				"Bytes of passworProtectionCache[0] : "
						+ CustomModules.getUtility().dumpBytes(dynLockBytes));
		if (cardType == CardType.NTagI2CPlus1K) {
			dynLockBytes[2] |= LOCKBITS_ALL;
		} else if (cardType == (CardType.NTagI2CPlus2K)) {
			dynLockBytes[2] |= LOCKBITS_ALL_2K;
		}
		modules.getLogger().log(
				ILogger.LogLevel.DEBUG,
				"NTAG",
				"Bytes of passworProtectionCache[0] : "
						+ CustomModules.getUtility().dumpBytes(
								new byte[] { dynLockBytes[2] }));
		writeConfigPage(dynamicLockPage,
				Arrays.copyOfRange(dynLockBytes, 0, 4), true);
		cachedPageData = dynLockBytes;
	}

	/**
	 * sets the password protection of 2k user memory
	 * 
	 * @param protectionBit
	 *            whether the 2K user memory is password protected
	 */

	@Override
	public void enablePwdProtection2k(PasswordProtectionBit protectionBit) {

		byte[] passwordProtectionBytes;

		protectionCache = readPage(protectionPage);

		passwordProtectionBytes = Arrays.copyOfRange(protectionCache, 0,
				protectionCache.length);
		modules.getLogger().log(
				ILogger.LogLevel.DEBUG,
				"NTAG",
				"Bytes of passworProtectionCache[0] : "
						+ CustomModules.getUtility().dumpBytes(
								new byte[] { passwordProtectionBytes[0] }));
		passwordProtectionBytes[0] = (byte) (passwordProtectionBytes[0] & 0x07);
		passwordProtectionBytes[0] |= (protectionBit.bitValue << 3);
		modules.getLogger().log(
				ILogger.LogLevel.DEBUG,
				"NTAG",
				"Config bit 3 of passworProtectionCache[0] : "
						+ CustomModules.getUtility().dumpBytes(
								new byte[] { passwordProtectionBytes[0] }));
		writeConfigPage(protectionPage,
				Arrays.copyOfRange(passwordProtectionBytes, 0, 4), true);
		protectionCache = passwordProtectionBytes;

	}

	/**
	 * This sets the enable or disable pass through mode SRAM password
	 * Protection.
	 * 
	 * @param protection
	 *            1 to enable, 0 to disable
	 */
	@Override
	public void enablePwdSRAMProtection(PassThroughModePWDProtection protection) {

		byte[] passwordProtectionBytes;
		protectionCache = readPage(protectionPage);
		passwordProtectionBytes = Arrays.copyOfRange(protectionCache, 0,
				protectionCache.length);
		modules.getLogger().log(
				ILogger.LogLevel.DEBUG,
				"NTAG",
				"Bytes of passworProtectionCache[0] : "
						+ CustomModules.getUtility().dumpBytes(
								new byte[] { passwordProtectionBytes[0] }));
		// clear bit 2, keeping bits 0, 1 and 3
		passwordProtectionBytes[0] = (byte) (passwordProtectionBytes[0] & MASK_PASS_THROUGH_PWD_PROTECTION_SRAM);

		// configured it
		passwordProtectionBytes[0] |= (protection.bitValue << 2);
		modules.getLogger().log(
				ILogger.LogLevel.DEBUG,
				"NTAG",
				"Config bit 5 of passworProtectionCache[0] : "
						+ CustomModules.getUtility().dumpBytes(
								new byte[] { passwordProtectionBytes[0] }));
		writeConfigPage(protectionPage,
				Arrays.copyOfRange(passwordProtectionBytes, 0, 4), true);
		protectionCache = passwordProtectionBytes;

	}

	/**
	 * enable or disable NFC access to sector 1, only for 2K tags
	 * 
	 * @param sec
	 *            1 to disable and 0 to enable
	 */
	@Override
	public void enableNfcDisSector1(NfcDisSec1 sec) {

		if (getType() == CardType.NTagI2CPlus2K) {
			byte[] nfcDisSectorBytes;
			// the AUTH0 cache holds this page too, so it is read again when next needed
			configCache = null;
			nfcDisSectorBytes = readPage(nfcDisSectorPage);
			modules.getLogger().log(
					ILogger.LogLevel.DEBUG,
					"NTAG",
					"Bytes of nfcDiscSector[0] : "
							+ CustomModules.getUtility().dumpBytes(
									new byte[] { nfcDisSectorBytes[0] }));
			// clear bit 5
			nfcDisSectorBytes[0] = (byte) (nfcDisSectorBytes[0] & MASK_NFC_SECTOR_0);
			// configured it
			nfcDisSectorBytes[0] |= (byte) (sec.bitValue << 5);

			modules.getLogger().log(
					ILogger.LogLevel.DEBUG,
					"NTAG",
					"Config bit 5 of nfcDiscSector[0] : "
							+ CustomModules.getUtility().dumpBytes(
									new byte[] { nfcDisSectorBytes[0] }));
			writeConfigPage(nfcDisSectorPage,
					Arrays.copyOfRange(nfcDisSectorBytes, 0, 4), true);
		}

	}

	/**
	 * This method sets the protection bits that define how I2C accesses the
	 * memory
	 * 
	 * @param protection
	 * {FULL_MEM_I2C_PROT=0 ,RWR_I2C_PROT=1 , RWNAK_I2C_PROT=2}
	 */

	@Override
	public void enablePwdI2CProtection(ProtectionI2C protection) {

		byte[] passwordProtectionI2Cbytes;

		protectionCache = readPage(protectionPage);

		passwordProtectionI2Cbytes = Arrays.copyOfRange(protectionCache, 0,
				protectionCache.length);
		modules.getLogger().log(
				ILogger.LogLevel.DEBUG,
				"NTAG",
				"Bytes of passworProtectionCache[0] : "
						+ CustomModules.getUtility().dumpBytes(
								new byte[] { passwordProtectionI2Cbytes[0] }));
		// clear bit 0 + bit 1, sram protection & password protection enable are
		// untouch
		passwordProtectionI2Cbytes[0] = (byte) (passwordProtectionI2Cbytes[0] & MASK_I2C_PWD_PROTECTION_TO_CONFIGPAGES);
		// configured it
		passwordProtectionI2Cbytes[0] |= (protection.bitValue);
		modules.getLogger().log(
				ILogger.LogLevel.DEBUG,
				"NTAG",
				"Config bit 1 and bit 0 of passworProtectionCache[0] : "
						+ CustomModules.getUtility().dumpBytes(
								new byte[] { passwordProtectionI2Cbytes[0] }));
		writeConfigPage(protectionPage,
				Arrays.copyOfRange(passwordProtectionI2Cbytes, 0, 4), true);
		protectionCache = passwordProtectionI2Cbytes;

	}

	/**
	 * this method selects a sector: 0 and 3 for 1K tags, 0, 1 and 3 for 2K
	 * tags, and updates the page limits for the selected sector
	 * 
	 * @param sectorNo
	 */

	@Override
	public void sectorSelect(byte sectorNo) {

		if (currentSector != sectorNo) {

			if (getType() == CardType.NTagI2CPlus1K) {
				if (sectorNo != 0x00 && sectorNo != 0x03) {
					throw new UsageException(
							"Switching to sector other than 0 and 3 is Not valid.");

				}
			} else if (getType() == CardType.NTagI2CPlus2K) {
				if (sectorNo != 0x00 && sectorNo != 0x03 && sectorNo != 0x01) {
					throw new UsageException(
							"Switching to sector other than 0 , 3 and 1 is Not valid.");

				}
			}

			exchangeApdu(new byte[] { (byte) 0xC2, (byte) 0xFF });
			try {
				exchangeApdu(new byte[] { sectorNo, (byte) 0x00,
						(byte) 0x00, (byte) 0x00 });
			} catch (Exception ex) {
				modules.getLogger()
						.log(ILogger.LogLevel.DEBUG,
								"NTAG",
								"Exception occured due to second part of sector select"
										+ (sectorNo));
			}
			currentSector = sectorNo;

			if (getType() == CardType.NTagI2CPlus2K) {
				switch (currentSector) {
                    case 0:
                        firstUserPage = 0x04;
                        lastUserPage = 0xE1;
                        lastValidPage = 0xED;
                        firstValidPage = 0x00;
                        configStartPage = 0x02;
                        break;

                    case 1:
                        firstUserPage = 0x00;
                        lastUserPage = 0xFF;
                        lastValidPage = 0xFF;
                        firstValidPage = 0x00;
                        configStartPage = 0x00;
                        break;

                    case 3:
                        firstUserPage = FLEXSEC;
                        lastUserPage = FLEXSEC + 1;
                        lastValidPage = FLEXSEC + 1;
                        firstValidPage = FLEXSEC;
                        configStartPage = FLEXSEC;
                        break;
                    default:
                        throw new UsageException("Switching to sector other than 0 , 3 and 1 is Not valid.");

				}
			} else if (getType() == CardType.NTagI2CPlus1K) {
				switch (currentSector) {
                    case 0:
                        firstUserPage = 0x04;
                        lastUserPage = 0xE1;
                        lastValidPage = 0xED;
                        firstValidPage = 0x00;
                        configStartPage = 0x02;
                        break;
                    case 3:
                        firstUserPage = FLEXSEC;
                        lastUserPage = FLEXSEC + 1;
                        lastValidPage = FLEXSEC + 1;
                        firstValidPage = FLEXSEC;
                        configStartPage = FLEXSEC;
                        break;
                    default:
                        throw new UsageException("Switching to sector other than 0 and 3 is Not valid.");
                }
			}
		}
	}

	/**
	 * Clears all user memory
	 */

	@Override
	public void clear() {
		if (cardType == CardType.NTagI2CPlus2K) {
			int sector = currentSector;
			sectorSelect((byte) 0);
			super.clearUserPages();
			sectorSelect((byte) 1);
			super.clearUserPages();
			sectorSelect((byte) sector);
		} else {
			super.clearUserPages();
		}
	}

	/**
	 * locks the writing of the block of pages containing the given page
	 * 
	 * @param firstPage
	 *            between 0x10(16) to 0xE1 (225) , excluding page at where
	 *            DynamicLockBytes are stored
	 */

	@Override
	public void lockBlockOfPage(int firstPage) {

		int savedActiveSector = currentSector;
		boolean changeSecBack = false;
		int secondSectorUserLimit = 0;
		if (getType() == CardType.NTagI2CPlus2K) {
			secondSectorUserLimit = 256; // 2nd sector, +256 if 2K memory
			if (currentSector == 1) {
				firstPage = (firstPage + 256); // compensate for sector 1
												// if sector 1 is active and
												// page is given to base 0 0
												// being start of actual memory
			}
		}

		if (firstPage == dynamicLockPage || firstPage < 16
				|| firstPage > (secondSectorUserLimit + lastUserPage))
			throw new InvalidArgumentException("Block of Page is only possible"
					+ " for page address from " + 16 + " to " + lastUserPage
					+ " , excluding Page No  " + dynamicLockPage);

		// The dynamic lock page is in sector 0, so a 2K tag is switched there even when the lock
		// bytes are cached.
		if (getType() == CardType.NTagI2CPlus2K) {
			if (currentSector != 0) {
				sectorSelect((byte) 0);
				changeSecBack = true;
			}
		}

		if (cachedPageData == null) {
			cachedPageData = readPage(dynamicLockPage);
		}
		byte[] dynLockBytes = Arrays.copyOfRange(cachedPageData, 0,
				cachedPageData.length);
		int blockNo = (firstPage - 16) / blockSize;
		int i = blockNo / 8;
		dynLockBytes[i] = (byte) (dynLockBytes[i] | (1 << blockNo % 8));
		writeConfigPage(dynamicLockPage,
				Arrays.copyOfRange(dynLockBytes, 0, 4), true);
		cachedPageData = dynLockBytes;

		if (changeSecBack)
			sectorSelect((byte) savedActiveSector);

		modules.getLogger().log(
				ILogger.LogLevel.DEBUG,
				"NTAG",
				"lockBlockOfPage : mDynLockBytesCache  "
						+ CustomModules.getUtility().dumpBytes(
								cachedPageData));
		 
	}

	/**
	 * Checks whether the block of pages containing the given page is locked
	 * 
	 * @param firstPageNo
	 *            between 0x10(16) to 0xE1 (225) , excluding page at where
	 *            DynamicLockBytes are stored
	 * @return true if Locked, else false
	 */

	@Override
	public boolean isBlockOfPageLocked(int firstPageNo) {

		int savedActiveSector = currentSector;
		boolean changeSecBack = false;
		int secondSectorUserLimit = 0;
		if (getType() == CardType.NTagI2CPlus2K) {
			secondSectorUserLimit = 256; // 2nd sector, +256 if 2K memory
			if (currentSector == 1) { // is given to base 0 0 being start of
										// actual memory
				firstPageNo = (firstPageNo + 256); // compensate for sector 1
													// if sector 1 is
													// active and page
			}
		}
		int i;
		if (firstPageNo == dynamicLockPage
				|| firstPageNo < 16
				|| firstPageNo > (secondSectorUserLimit + lastUserPage))
			throw new InvalidArgumentException(
					"Checking Block of Page Status is only possible"
							+ " for page address from " + 16 + " to "
							+ lastUserPage + " , excluding Page No  "
							+ dynamicLockPage);

		if (cachedPageData == null) {
			if (getType() == CardType.NTagI2CPlus2K) {
				if (currentSector != 0) {
					sectorSelect((byte) 0);
					changeSecBack = true;
				}
			}

			cachedPageData = readPage(dynamicLockPage);

		}

		modules.getLogger().log(
				ILogger.LogLevel.DEBUG,
				"NTAG",
				"isBlockOfPageLocked : mDynLockBytesCache  "
						+ CustomModules.getUtility().dumpBytes(
								cachedPageData));

		byte[] dynLockBytes = Arrays.copyOfRange(cachedPageData, 0,
				cachedPageData.length);
		byte check = -1;
		boolean ret = true;
		int blockNo = (firstPageNo - 16) / blockSize;
		check = (byte) (1 << (blockNo % 8));
		i = dynLockBytes[blockNo / 8] & check;
		if (i != check)
			ret = false;

		if (changeSecBack)
			sectorSelect((byte) savedActiveSector);

		modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTAG",
				"isBlockOfPageLocked : check  " + check);

		 
		return ret;
	}

	/**
	 * Sets the bit in the third dynamic lock byte that blocks further locking
	 * of the group of blocks containing the given page.
	 * 
	 * @param firstPageNo
	 */

	@Override
	public void blockDynamicLocking(int firstPageNo) {

		byte[] dynLockBytes;
		int i;
		int savedActiveSector = currentSector;
		boolean changeSecBack = false;
		int secondSectorUserLimit = 0;
		if (getType() == CardType.NTagI2CPlus2K) {
			secondSectorUserLimit = 256; // 2nd sector, +256 if 2K memory
			if (currentSector == 1) { // is given to base 0 0 being start of
										// actual memory
				firstPageNo = (firstPageNo + 256); // compensate for sector 1
													// if sector 1 is
													// active and page
			}
		}
		if (firstPageNo == dynamicLockPage
				|| firstPageNo < 16
				|| firstPageNo > (secondSectorUserLimit + lastUserPage))
			throw new InvalidArgumentException("Block of Page is only possible"
					+ " for page address from " + 16 + " to " + lastUserPage
					+ " , excluding Page No  " + dynamicLockPage);

		if (getType() == CardType.NTagI2CPlus2K) {
			if (currentSector != 0) {
				sectorSelect((byte) 0);
				changeSecBack = true;
			}

		}
		if (cachedPageData == null) {
			cachedPageData = readPage(dynamicLockPage);
		}

		dynLockBytes = Arrays.copyOfRange(cachedPageData, 0,
				cachedPageData.length);
		modules.getLogger().log(
				ILogger.LogLevel.DEBUG,
				"NTAG",
				"blockDynamicLocking:lockBytes  "
						+ CustomModules.getUtility().dumpBytes(dynLockBytes));

		i = 1 << (firstPageNo - 16) / (pagesPerBlock * blockSize);
		dynLockBytes[2] = (byte) (dynLockBytes[2] | i);
		writeConfigPage(dynamicLockPage,
				Arrays.copyOfRange(dynLockBytes, 0, 4), true);
		cachedPageData = dynLockBytes;

		modules.getLogger().log(
				ILogger.LogLevel.DEBUG,
				"NTAG",
				"mDynLockBytesCache  "
						+ CustomModules.getUtility().dumpBytes(
								cachedPageData));
		if (changeSecBack)
			sectorSelect((byte) savedActiveSector);
		 
	}

	/**
	 * get the eight configuration bytes of the config pages
	 * 
	 * @return configuration bytes
	 */

	@Override
	public byte[] getConfigBytes() {

		if (cachedUid == null) {
			cachedUid = exchangeApdu(new byte[] { (byte) 0x30, (byte) configPage });
			cachedUid = Arrays.copyOfRange(cachedUid, 0, 8);
		}

		return Arrays.copyOfRange(cachedUid, 0, cachedUid.length);

	}

	/**
	 * read a block including configuration pages
	 * 
	 * @return first eight configuration bytes
	 */

	@Override
	public byte[] getConfiguration() {
		byte[] configuration;
		if (configCache == null) {
			configCache = readPage(dynamicLockPage + 1);
			configuration = Arrays.copyOfRange(configCache, 0, 8);
		} else
			configuration = Arrays.copyOfRange(configCache, 0, 8);
		return configuration;
	}

	/**
	 * this method returns the first four bytes of the protection
	 * configuration
	 * 
	 * @return protection bytes
	 */

	@Override
	public byte[] getProtectionBits() {
		byte[] protectionBytes;
		if (protectionCache == null) {
			protectionCache = readPage(dynamicLockPage + 5);
			protectionBytes = Arrays.copyOfRange(protectionCache, 0, 4);
		} else
			protectionBytes = Arrays.copyOfRange(protectionCache, 0, 4);
		return protectionBytes;
	}

	/**
	 * writes the eight configuration bytes
	 * 
	 * @param configBytes
	 */
	@Override
	public void writeConfigBytes(byte[] configBytes) {
		if (configBytes.length != 8)
			throw new UsageException(
					"Only 8 Byte ( 2 Pages ) configuration bytes are allowed.");
		writeConfigPage(configPage,
				Arrays.copyOfRange(configBytes, 0, 4), true);
		writeConfigPage(configPage + 1,
				Arrays.copyOfRange(configBytes, 4, 8), true);
		cachedUid = configBytes;
		 
	}

	/**
	 * reads the eight session configuration bytes
	 * 
	 * @return session bytes
	 */
	@Override
	public byte[] getSessionBytes() {
		byte[] sessionBytes = exchangeApdu(new byte[] {
				(byte) 0x30, (byte) sessionPage });
		sessionBytes = Arrays.copyOfRange(sessionBytes, 0, 8);
		 
		return sessionBytes;
	}

	/**
	 * Enable/ disable I2C soft reset by repeated start configuration
	 * 
	 * @param enable
	 */
	@Override
	public void enableSoftResetI2cRepeatedStart(boolean enable) {
		if (cachedUid == null) {
			cachedUid = exchangeApdu(new byte[] { (byte) 0x30, (byte) configPage });
			cachedUid = Arrays.copyOfRange(cachedUid, 0, 8);
		}

		byte[] configBytes = Arrays
				.copyOfRange(cachedUid, 0, cachedUid.length);
		if (enable)
			configBytes[0] |= MASK_SOFT_RESET_I2C_REEAT_START;
		else
			configBytes[0] &= ~MASK_SOFT_RESET_I2C_REEAT_START;
		writeConfigPage(configPage,
				Arrays.copyOfRange(configBytes, 0, 4), true);
		 
		cachedUid = configBytes;
	}

	/**
	 * Enable/ disable clock stretching
	 * 
	 * @param enable
	 */
	@Override
	public void enableI2CClockStretching(boolean enable) {
		if (cachedUid == null) {
			cachedUid = exchangeApdu(new byte[] { (byte) 0x30, (byte) configPage });
			cachedUid = Arrays.copyOfRange(cachedUid, 0, 8);
		}

		byte[] configBytes = Arrays
				.copyOfRange(cachedUid, 0, cachedUid.length);
		if (enable)
			configBytes[5] |= (byte) 00000001;
		else
			configBytes[5] = (byte) 00000000;
		writeConfigPage(configPage + 1,
				Arrays.copyOfRange(configBytes, 4, 8), true);
		cachedUid = configBytes;
		 
	}

	/**
	 * enable or disable Pass through mode
	 * 
	 * @param enable
	 */
	@Override
	public void enablePassMode(boolean enable) {
		if (cachedUid == null) {
			cachedUid = exchangeApdu(new byte[] { (byte) 0x30, (byte) configPage });
			cachedUid = Arrays.copyOfRange(cachedUid, 0, 8);
		}

		byte[] configBytes = Arrays
				.copyOfRange(cachedUid, 0, cachedUid.length);
		if (enable)
			configBytes[0] |= MASK_FAST;
		else
			configBytes[0] &= ~MASK_FAST;
		writeConfigPage(configPage,
				Arrays.copyOfRange(configBytes, 0, 4), true);
		 
		cachedUid = configBytes;
	}

	/**
	 * enable or disable SRAM mirroring
	 * 
	 * @param enable
	 */

	@Override
	public void enableSRamMirroring(boolean enable) {
		if (cachedUid == null) {
			cachedUid = exchangeApdu(new byte[] { (byte) 0x30, (byte) configPage });
			cachedUid = Arrays.copyOfRange(cachedUid, 0, 8);
		}

		byte[] configBytes = Arrays
				.copyOfRange(cachedUid, 0, cachedUid.length);
		if (enable)
			configBytes[0] |= 0x02;
		else
			configBytes[0] &= 0xFD;
		writeConfigPage(configPage,
				Arrays.copyOfRange(configBytes, 0, 4), true);
		 
		cachedUid = configBytes;

	}

	/**
	 * sets the SRAM mirror start page
	 * 
	 * @param page
	 *            SRAM mirror start page
	 */
	@Override
	public void setSRamMirrorPage(int page) {
		if (cachedUid == null) {
			cachedUid = exchangeApdu(new byte[] { (byte) 0x30, (byte) configPage });
			cachedUid = Arrays.copyOfRange(cachedUid, 0, 8);
		}

		byte[] configBytes = Arrays
				.copyOfRange(cachedUid, 0, cachedUid.length);
		configBytes[2] = (byte) page;
		if ((configBytes[0] & MASK_FAST) == MASK_FAST)
			throw new UsageException(
					"Pass through Mode is Enabled and Mirror Page address is Fixed to F0 to"
							+ " FFH in Sector 0 in I2CPLUS");

		writeConfigPage(configPage,
				Arrays.copyOfRange(configBytes, 0, 4), true);
		 
		cachedUid = configBytes;
	}

	/**
	 * sets the field detection On function in Config pages
	 * 
	 * @param option
	 *            written to bits 2 and 3 of the first configuration byte
	 */

	@Override
	public void setConfigFDON(FieldDetectOnOptions option) {

		if (cachedUid == null) {
			cachedUid = exchangeApdu(new byte[] { (byte) 0x30, (byte) configPage });
			cachedUid = Arrays.copyOfRange(cachedUid, 0, 8);
		}

		byte[] configBytes = Arrays
				.copyOfRange(cachedUid, 0, cachedUid.length);
		configBytes[0] &= ~(0x0C);
		modules.getLogger().log(
				ILogger.LogLevel.DEBUG,
				"NTAG",
				"Clearing 2 and 3rd bits configBytes[0] : "
						+ CustomModules.getUtility().dumpBytes(
								new byte[] { configBytes[0] }));
		configBytes[0] |= (byte) (option.value << 2);
		modules.getLogger().log(
				ILogger.LogLevel.DEBUG,
				"NTAG",
				"Configuring 2 and 3rd bits configBytes[0] : "
						+ CustomModules.getUtility().dumpBytes(
								new byte[] { configBytes[0] }));

		writeConfigPage(configPage,
				Arrays.copyOfRange(configBytes, 0, 4), true);
		 
		cachedUid = configBytes;
	}

	/**
	 * sets the field detection OFF function in Config pages
	 * 
	 * @param option
	 *            written to bits 4 and 5 of the first configuration byte
	 */
	@Override
	public void setConfigFDOFF(FieldDetectOFFOptions option) {

		if (cachedUid == null) {
			cachedUid = exchangeApdu(new byte[] { (byte) 0x30, (byte) configPage });
			cachedUid = Arrays.copyOfRange(cachedUid, 0, 8);
		}

		byte[] configBytes = Arrays
				.copyOfRange(cachedUid, 0, cachedUid.length);
		configBytes[0] &= ~(0x30);
		modules.getLogger().log(
				ILogger.LogLevel.DEBUG,
				"NTAG",
				"Clearing 4 and 5 th bits configBytes[0] : "
						+ CustomModules.getUtility().dumpBytes(
								new byte[] { configBytes[0] }));
		configBytes[0] |= (byte) (option.value << 4);
		modules.getLogger().log(
				ILogger.LogLevel.DEBUG,
				"NTAG",
				"Configuring 4 and 5 th bits configBytes[0] : "
						+ CustomModules.getUtility().dumpBytes(
								new byte[] { configBytes[0] }));

		writeConfigPage(configPage,
				Arrays.copyOfRange(configBytes, 0, 4), true);
		 
		cachedUid = configBytes;
	}

	/**
	 * Sets the value of the data direction bit in the configuration pages
	 * 
	 * @param enable
	 */
	@Override
	public void enablePassModeDataDirection(boolean enable) {
		if (cachedUid == null) {
			cachedUid = exchangeApdu(new byte[] { (byte) 0x30, (byte) configPage });
			cachedUid = Arrays.copyOfRange(cachedUid, 0, 8);
		}

		byte[] configBytes = Arrays
				.copyOfRange(cachedUid, 0, cachedUid.length);
		if (enable)
			configBytes[0] |= (byte) 00000001;
		else
			configBytes[0] &= (byte) 0xFE;
		writeConfigPage(configPage,
				Arrays.copyOfRange(configBytes, 0, 4), true);
		 
		cachedUid = configBytes;
	}

	/**
	 * reads pages F0h to FFh holding the fixed SRAM mirror data
	 */
	 

	@Override
	public byte[] readFixedSramMirrorData() {
		byte[] readData = null;
		for (int i = 240; i < 255; i += 4) {
			byte[] partialReadData = exchangeApdu(new byte[] {
					(byte) 0x30, (byte) i });
			readData = CustomModules.getUtility().append(
					new byte[][] { readData, partialReadData });

		}
		return readData;

	}
	/**
	 * This method sets the last valid NDEF page in tag
	 * 
	 * @param endPage
	 *            last page which contains the NDEF Message
	 */
	@Override
	public void setLastNDEFPage(int endPage) {
		validateConfigPageAddress(endPage);

		if (cachedUid == null) {
			cachedUid = exchangeApdu(new byte[] { (byte) 0x30, (byte) configPage });
			cachedUid = Arrays.copyOfRange(cachedUid, 0, 8);
		}

		byte[] configBytes = Arrays
				.copyOfRange(cachedUid, 0, cachedUid.length);
		configBytes[1] = (byte) endPage;

		writeConfigPage(configPage,
				Arrays.copyOfRange(configBytes, 0, 4), true);
		
		cachedUid = configBytes;
	}


	@Override
	public void setWatchDogTimer(byte T18, byte T17) {
		if (cachedUid == null) {
			cachedUid = exchangeApdu(new byte[] { (byte) 0x30, (byte) configPage });
			cachedUid = Arrays.copyOfRange(cachedUid, 0, 8);
		}

		byte[] configBytes = Arrays
				.copyOfRange(cachedUid, 0, cachedUid.length);
		configBytes[3] = T18;
		configBytes[4] = T17;
		writeConfigPage(configPage,
				Arrays.copyOfRange(configBytes, 0, 4), true);
		writeConfigPage(configPage + 1,
				Arrays.copyOfRange(configBytes, 4, 8), true);

		
		cachedUid = configBytes;

	}

	@Override
	public void configRegLock(byte data) {
		if (cachedUid == null) {
			cachedUid = exchangeApdu(new byte[] { (byte) 0x30, (byte) configPage });
			cachedUid = Arrays.copyOfRange(cachedUid, 0, 8);
		}

		byte[] configBytes = Arrays
				.copyOfRange(cachedUid, 0, cachedUid.length);
		configBytes[6] = data;
		writeConfigPage(configPage + 1,
				Arrays.copyOfRange(configBytes, 4, 8), true);
		cachedUid = configBytes;
		
		 
	}

	/**
	 * Reads the type 2 Tag NDEF Message written on the Tag
	 * 
	 * @return NDEF Message
	 */
	@Override
	public INdefMessage readNDEF() {
		if (cardType == CardType.NTagI2CPlus1K
				|| cardType == CardType.NTagI2CPlus2K) {
			 
			AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*"
                    + "NDEF Read!@#$%^&*!@#$%^&*NTag210 plus");
		}

		int sector = currentSector;
		boolean sectorChanged = false;

		if (getType() == CardType.NTagI2CPlus2K) {
			if (currentSector != 0) {
				sectorSelect((byte) 0);
				sectorChanged = true;
			}
		}

		if (!isT2T()) {
			throw new UsageException("Card is Not Ndef Formated.");
		}

		if (!loadCapabilityContainer(true, false)) {
			throw new UsageException("Read Access is Denied.");
		}
		byte[] data = readPage(firstUserPage);
		if (data[0] != 3) {
			throw new UsageException("No Ndef Message TLV is found , Card is not ndef formated.");
		}
		int tlvLength = 0;
		if (data[1] != (byte) 0xFF) {
			tlvLength = CustomModules.getUtility().bytesToInt(
					new byte[] { data[1] });
		}

		else {
			tlvLength = CustomModules.getUtility().bytesToInt(
					new byte[] { data[3], data[2] });
			modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTAG",
					"NDEF Message Length to be Read : " + tlvLength);
		}
		byte[] tlvData = new byte[] {};
		
		/**
		 * calculating the TLV header size
		 */
		int bufferSize = 2;
		if (tlvLength >= 0xFF) {
			bufferSize = 4;
		}

		if ((tlvLength+bufferSize) > (4*((lastUserPage + 1) - firstUserPage))) {
			for (int i = firstUserPage; i <= lastUserPage; i += 4) {
				data = readPage(i);
				data = CustomModules.getUtility().append(new byte[][] { tlvData, data });
				if (i == 224 && currentSector == 0) {
					tlvData = new byte[data.length - 8];
					System.arraycopy(data, 0, tlvData, 0, tlvData.length);
				} else {
					tlvData = data;
				}
				
			}

			sectorSelect((byte) 1);
			sectorChanged = true;
		}

		int remainingLength = tlvLength - tlvData.length;
		int k;
		for (k = 0; k < ((remainingLength+bufferSize) / 16); k++) {
			data = readPage(firstUserPage + (k << 2));
			data = CustomModules.getUtility().append(new byte[][] { tlvData, data });
			if (k == 224 && currentSector == 0) {
				tlvData = new byte[data.length - 8];
				System.arraycopy(data, 0, tlvData, 0, tlvData.length);
			} else {
				tlvData = data;
			}
		}
		if (((remainingLength+bufferSize) % 16) > 0) {
			data = readPage(firstUserPage + (k << 2));
			tlvData = CustomModules.getUtility().append(new byte[][] { tlvData, data });
		}
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTAG",
				"NDEF Message Read Data Length : " + tlvData.length);
		tlvData = Arrays.copyOfRange(tlvData, bufferSize, (tlvLength + bufferSize));
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTAG",
				"NDEF Message Read Data Length Aftrer copy: " + tlvData.length);
		if (sectorChanged) {
			sectorSelect((byte) sector);
		}
		 
		return new NdefMessageWrapper(tlvData);

	}

	/**
	 * Writes the NDEF Message into the type2 tag this method is appliaclabe for
	 * only already NDEF formated card not for blank card. To NDEF format blank
	 * card , use formatT2T method for this
	 * 
	 * @param ndefMessage
	 */
	@Override
	public void writeNDEF(INdefMessage ndefMessage) {
		if (cardType == CardType.NTagI2CPlus1K
				|| cardType == CardType.NTagI2CPlus2K) {
			 
			AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*"
                    + "NDEF Write!@#$%^&*!@#$%^&*NTag210 plus");
		}

		int sector = currentSector;
		boolean sectorChanged = false;

		if (getType() == CardType.NTagI2CPlus2K) {
			if (currentSector != 0) {
				sectorSelect((byte) 0);
				sectorChanged = true;
			}
		}

		modules.getLogger().log(
				ILogger.LogLevel.DEBUG,
				"NTAG",
				"write PARAMETERS: NdefMessage: "
						+ CustomModules.getUtility().dumpBytes(
								ndefMessage.toByteArray()));
		if (!isT2T()) {
			throw new UsageException("Card is Not Ndef Formated.");
		}

		int counter = 0;

		if (!loadCapabilityContainer(false, true)) {
			throw new SecurityException("Write Access is Denied.");
		} else {
			byte[] headerBytes;
			if (ndefMessage.toByteArray().length >= CustomModules
					.getUtility().bytesToInt(new byte[] { (byte) 0xFF })) {
				headerBytes = CustomModules.getUtility().append(
						new byte[][] {
								{ (byte) 3, (byte) 0xFF },
								CustomModules
										.getUtility()
										.reverseBytes(
												CustomModules.getUtility()
														.intToBytes(
																ndefMessage
																		.toByteArray().length,
																2)) });
				modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTAG",
						CustomModules.getUtility().dumpBytes(headerBytes));
			} else
				headerBytes = new byte[] {
						(byte) 3,
						(byte) ndefMessage.toByteArray().length };

			byte[] messageAsBytes = CustomModules.getUtility().append(
					new byte[][] { headerBytes, ndefMessage.toByteArray() });
			if (messageAsBytes.length < maxNdefLength) {
				messageAsBytes = CustomModules.getUtility().append(
						new byte[][] { messageAsBytes,
								new byte[] { (byte) 0xFE } });
			}
			if (messageAsBytes.length > maxNdefLength) {
				throw new SecurityException(String.format(
						"NDEF TLV length should be less than %d bytes.",
						maxNdefLength));
			 
			} else {
				int chunks;
				int pageOffset = 0;

				for (chunks = 0; chunks < (messageAsBytes.length / 4); chunks++) {
					if ((firstUserPage + pageOffset) > lastUserPage) {
						sectorSelect((byte) 1);
						pageOffset = 0;
						sectorChanged = true;
					}
					byte[] dataToWrite = Arrays.copyOfRange(messageAsBytes,
							counter, (counter + 4));

					writePage(firstUserPage + pageOffset, dataToWrite);
					pageOffset++;
					counter += 4;
				}

				int remainder = messageAsBytes.length % 4;
				if (remainder > 0) {
					if ((firstUserPage + pageOffset) > lastUserPage) {
						sectorSelect((byte) 1);
						pageOffset = 0;
						sectorChanged = true;
					}
					byte[] lastChunk = Arrays.copyOfRange(messageAsBytes,
							messageAsBytes.length - remainder,
							messageAsBytes.length);
					lastChunk = Arrays.copyOfRange(lastChunk, 0, 4);
					writePage(firstUserPage + pageOffset, lastChunk);

				}
			}
		}
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTAG",
				"writeNDEF RESULT: SUCCESS ");
		 
		if (sectorChanged) {
			sectorSelect((byte) sector);
		}
	}

	@Override
	public void formatT2T() {
		boolean sectorChanged = false;
		int sec = currentSector;
		if (getType() == CardType.NTagI2CPlus2K) {
			if ((currentSector) != 0) {
				sectorSelect((byte) 0);
				sectorChanged = true;
			}
		}

		if (!loadCapabilityContainer(true, true)) {
			throw new SecurityException(
					"Either Read or Write access denied in Capability Container");
		}

		clear();
		// empty NDEF TLV followed by the terminator TLV
		writePage(firstUserPage, new byte[] {0x03, 0x00, (byte) 0xFE, 0x00});
		if (sectorChanged == true) {
			sectorSelect((byte) sec);
		}
	
	}

	/**
	 * loading capability container
	 * 
	 * @param checkRead
	 *            If true, checks the Read Access condition
	 * @param checkWrite
	 *            If true, checks for write access condition
	 * @return true means the checked accesses are allowed
	 */
	@Override
	final boolean loadCapabilityContainer(boolean checkRead, boolean checkWrite) {

		int sec = currentSector;
		boolean ok = false;
		if (cachedCapabilityContainer == null) {
			try {
				boolean sectorChanged = false;
				if (getType() == CardType.NTagI2CPlus2K) {
					if (currentSector != 0) {
						sectorSelect((byte) 0);
						sectorChanged = true;
					}
				}

				ok = super.loadCapabilityContainer(checkRead, checkWrite);
				if (sectorChanged) {
					sectorSelect((byte) sec);
				}
			} catch (Exception ex) {
				ok = false;
			}
		} else
			ok = super.loadCapabilityContainer(checkRead, checkWrite);
		return ok;
	}

	@Override
	public boolean isT2T() {
		boolean ok = false;
		int sec = currentSector;
		try {
			boolean sectorChanged = false;
			if (getType() == CardType.NTagI2CPlus2K) {
				if (currentSector != 0) {
					sectorSelect((byte) 0);
					sectorChanged = true;
				}
			}

			ok = super.isT2T();
			if (sectorChanged) {
				sectorSelect((byte) sec);
			}
		} catch (Exception ex) {
			ok = false;

		}

		return ok;
	}

	public enum ProtectionI2C {
		FULL_MEM_I2C_PROT((byte) 0),
		RWR_I2C_PROT((byte) 1),
		RWNAK_I2C_PROT((byte) 2);

		byte bitValue = 0;

		ProtectionI2C(byte value) {
			bitValue = value;
		}
	}

	public enum PassThroughModePWDProtection {
		NO_PWD_SRAM_PROT((byte) 0),
		PWD_SRAM_PROT((byte) 1);

		byte bitValue = 0;

		PassThroughModePWDProtection(byte value) {
			bitValue = value;
		}
	}

	public enum NfcDisSec1 {
		ACCESS_SECTOR_1((byte) 0),
		NO_ACCESS_SECTOR_1((byte) 1);

		byte bitValue = 0;

		NfcDisSec1(byte value) {
			bitValue = value;
		}
	}

	public enum PasswordProtectionBit {
		NO_PWD_AUTH_2K_PROT((byte) 0),
		PWD_AUTH_2K_PROT((byte) 1);

		byte bitValue = 0;

		PasswordProtectionBit(byte value) {
			bitValue = value;
		}
	}

}
