/*
 * Models NTAG213, 215 and 216 and their F variants. The constructor picks, for the given card
 * type, the memory and lock-bit layout, the dynamic-lock, configuration, password and PACK page
 * addresses, and the version bytes. Each configuration setter reads the configuration pages once
 * into cachedUid, flips bits in a copy, writes back only the 4-byte page it changed through
 * writeConfigPage, and then stores the copy, so later setters start from bits already written.
 * makeCardReadOnly sets the static lock bits in page 2 and then bytes 0 and 1 of the dynamic lock
 * page. lockTheBlockingOfAllDynamicPages sets per-type bits in byte 2 of that page.
 */
package com.ralvelor.nfclib.ntag;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.exceptions.InvalidArgumentException;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.ILogger;

import java.util.Arrays;

public class NTag213215216 extends NTag212Card implements INTag213215216 {
	
	// GET_VERSION answers: NTAG213, NTAG215, NTAG216, NTAG213F, NTAG216F; E is a second table for
	// NTAG216F (the datasheet gives one value, so E repeats F).
	private static final byte[] emptyBlockA = {0x00, 0x04, 0x04, 0x02, 0x01, 0x00, 0x0F, 0x03};
	private static final byte[] emptyBlockB = {0x00, 0x04, 0x04, 0x02, 0x01, 0x00, 0x11, 0x03};
	private static final byte[] emptyBlockC = {0x00, 0x04, 0x04, 0x02, 0x01, 0x00, 0x13, 0x03};
	private static final byte[] emptyBlockD = {0x00, 0x04, 0x04, 0x04, 0x01, 0x00, 0x0F, 0x03};
	private static final byte[] emptyBlockE = {0x00, 0x04, 0x04, 0x04, 0x01, 0x00, 0x13, 0x03};
	private static final byte[] emptyBlockF = {0x00, 0x04, 0x04, 0x04, 0x01, 0x00, 0x13, 0x03};
	/**
	 * OR masks for bytes 0 and 1 of the dynamic lock page in makeCardReadOnly; byte 0 uses 0xFF
	 * (-1), and the constructor sets byte 1 per card type.
	 */
	byte dynamicLockByte0 = -1;
	byte dynamicLockByte1 = 15;
	/**
	 * Copy of page 2 used only by makeCardReadOnly, separate from cachedUid and cachedPageData.
	 */
	private byte[] cachedConfigPage = null;

	
	NTag213215216(CustomModules module, CardType cardType) {
		super(module);
		this.cardType = cardType;
		// NTag213 and NTag216 set their own version and name and then fall into the F-variant
		// case, whose layout they share. The cardType check inside that case keeps the F values
		// from overwriting theirs. Unlisted card types keep the superclass values.
		switch (this.cardType) {
		case NTag213:
			version = emptyBlockA;
			lastErrorText = "NT2H1311G0DU[F/D]";
			// falls through to the shared NTAG213(F) settings
		case NTag213F:
			this.pageSizeBytes = 180;
			this.maxNdefLength = 144;
			this.unusedIntA = 45;
			this.unusedIntB = 36;
			this.firstUserPage = 4;
			this.lastUserPage = 39;
			this.lastValidPage = 44;
			this.cardType = cardType;
			pagesPerLockBit = 2;
			lockBitsGroupSize = 2;
			dynamicLockByte1 = 0x0F;
			// For NTAG213, dynamic lock is page 0x28 (40), the configuration pages start at 0x29
			// (41), PWD is at 0x2B and PACK at 0x2C (44), which equals lastValidPage.
			dynamicLockPage = 0x28;
			pwdPage = 0x2B;
			packPage = 0x2C;
			configPage = 0x29;
			if (this.cardType == CardType.NTag213F) {
				version = emptyBlockD;
				lastErrorText = "NT2H1311F0DU[F/D]";
			}
			break;

		case NTag215:
			this.pageSizeBytes = 540;
			this.maxNdefLength = 504;
			this.unusedIntA = 135;
			this.unusedIntB = 126;
			this.firstUserPage = 4;
			this.lastUserPage = 129;
			this.lastValidPage = 134;
			this.cardType = cardType;
			pagesPerLockBit = 16;
			lockBitsGroupSize = 2;
			dynamicLockByte1 = 0x00;
			// For NTAG215 the same order applies: dynamic lock at 0x82 (130), configuration from
			// 0x83, PWD at 0x85 and PACK at 0x86 (134), which is lastValidPage.
			dynamicLockPage = 0x82;
			pwdPage = 0x85;
			packPage = 0x86;
			configPage = 0x83;
			version = emptyBlockB;
			lastErrorText = "NT2H1511G0DU[F/D]";
			break;

		case NTag216:
			version = emptyBlockC;
			lastErrorText = "NT2H1611G0DU[F/D]";
			// falls through to the shared NTAG216(F) settings
		case NTag216F:
			this.pageSizeBytes = 924;
			this.maxNdefLength = 888;
			this.unusedIntA = 231;
			this.unusedIntB = 222;
			this.firstUserPage = 4;
			this.lastUserPage = 225;
			this.lastValidPage = 230;
			this.cardType = cardType;
			pagesPerLockBit = 16;
			lockBitsGroupSize = 2;
			dynamicLockByte1 = 0x3F;
			// For NTAG216: dynamic lock at 0xE2 (226), configuration from 0xE3, PWD at 0xE5 and
			// PACK at 0xE6 (230), which is lastValidPage.
			dynamicLockPage = 0xE2;
			pwdPage = 0xE5;
			packPage = 0xE6;
			configPage = 0xE3;
			if (this.cardType == CardType.NTag216F) {
				version = emptyBlockF;
				lastErrorText = "NT2H1611F0DU[F/D]";
			}

			break;
		default:
			break;
		}
	}

	static byte[] getEmptyBlockA() {
		return emptyBlockA;
	}

	static byte[] getEmptyBlockB() {
		return emptyBlockB;
	}

	static byte[] getEmptyBlockC() {
		return emptyBlockC;
	}
	static byte[] getEmptyBlockD() {
		return emptyBlockD;
	}

	static byte[] getEmptyBlockE() {
		return emptyBlockE;
	}

	static byte[] getEmptyBlockF() {
		return emptyBlockF;
	}
	
	@Override
	public NTag210.CardDetails getCardDetails() {
		NTag210.CardDetails ntag216Details = new NTag210.CardDetails();
		ntag216Details.userMemory = this.maxNdefLength;
		ntag216Details.totalMemory = this.pageSizeBytes;
		// version is the GET_VERSION table chosen in the constructor, not bytes read from the tag.
		ntag216Details.version = this.version;
		ntag216Details.cardName = cardType.getTagName();
		ntag216Details.deliveryType = lastErrorText;
		ntag216Details.vendorID = 0x04;
		ProtocolDetails protocol = getReader().getProtocolDetails();
		if (protocol != null) {
			ntag216Details.uid = protocol.uid;
			ntag216Details.atqa = protocol.atqa;
			ntag216Details.sak = protocol.sak;
			ntag216Details.maxTranscieveLength = protocol.maxTransceiveLength;
		}
		return ntag216Details;
	}
	
	/**
	 * Returns the value stored in the Current NFC Counter of the card.
	 * 
	 * @return value of the Counter .
	 */
	@Override
	public int counterRead() {

		// READ_CNT (0x39) of the NFC counter, address 02h; the 3 bytes come LSB first.
		byte[] cntResp = exchangeApdu(new byte[] {0x39, 0x02});
		return CustomModules.getUtility().bytesToInt(cntResp);
	}

	
	/**
	 * Enable NFC Counter.
	 * 
	 * @param enable:
	 *            set to true/false to enable/disable NFC Counter functionality
	 *            .
	 */
	@Override
	public void enableCounter(boolean enable) {

		// cachedUid holds the data read from configPage. Bytes 0..3 belong to configPage and bytes
		// 4..7 to configPage+1, so the read must return at least 8 bytes.
		if (cachedUid == null)
			cachedUid = readPage(configPage);
		byte[] dataBlock = Arrays.copyOfRange(cachedUid, 0, cachedUid.length);

		// Bit 4 of byte 4 (the first byte of configPage+1) is the counter enable bit; for example,
		// 0x00 becomes 0x10 when enabled.
		if (enable)
			dataBlock[4] |= (byte) (1 << 4);
		else
			dataBlock[4] &= (byte) ((1 << 4) ^ 0xFF);
		writeConfigPage(configPage + 1, Arrays.copyOfRange(dataBlock, 4, 8), true);
		// The cache is replaced only after the write returns, so a write that throws leaves the
		// old cached bytes in place.
		cachedUid = dataBlock;
	}
	

	/**
	 * Enable Mirroring. This method enables mirroring of UID/NFC Counter
	 * values.
	 * 
	 * @param mirrorOption:
	 *            {@link NTag210.MirrorType}
	 * @param byteMirrorPosition:
	 *            Position in the page where mirroring of data is to be started.
	 *            It is a byte value between 0x00 - 0x03 representing each byte
	 *            in a page .
	 */
	@Override
	public void enableMirroring(NTag210.MirrorType mirrorOption, int mirrorPageAddr, byte byteMirrorPosition) {

		if (byteMirrorPosition > 3 || byteMirrorPosition < 0)
			throw new InvalidArgumentException("Byte Position in a mirror page should be between 0 and 3");

		if (cachedUid == null)
			cachedUid = readPage(configPage);
		byte[] dataBlock = Arrays.copyOfRange(cachedUid, 0, cachedUid.length);
		int byteCount = 0;
		// byteCount is the number of mirrored ASCII bytes: 14 for the UID, 6 for the counter and
		// 21 for both. An unlisted type returns without writing.
		switch (mirrorOption) {
		case UID_ASCII_MIRROR:
			byteCount += 14;
			break;
		case NFC_CNT_ASCII_MIRROR:
			byteCount += 6;
			break;
		case UID_NFC_CNT_ASCII_MIRROR:
			byteCount += 21;
			break;
		case NO_ASCII_MIRROR:
			byteCount = 0;
			break;
		default:
			return;
		}
		if (byteCount != 0) {
			byteCount += byteMirrorPosition;
			// Pages needed equals byteCount/4 rounded up. For example, a UID mirror at byte 2
			// needs 16 bytes, or 4 pages, so on NTAG213 (lastValidPage 44) mirrorPageAddr may
			// range from 3 to 40.
			int pageCount = (byteCount / 0x04) + ((byteCount % 0x04) > 0 ? 1 : 0);

			if ((mirrorPageAddr < 0x03) || ((mirrorPageAddr + pageCount) > lastValidPage))
				throw new UsageException("Mirror Page Address is invalid ,  accepted values are from 04h to "
						+ (lastValidPage - pageCount));

			// Masking with 0x04 keeps only bit 2, the modulation bit set by enableModulation, and
			// drops the old mirror type and position. The type then goes into bits 7-6, the byte
			// position into bits 5-4, and byte 2 takes the page.
			dataBlock[0] &= 0x04;
			dataBlock[0] |= (NTag210.MirrorType.toByte(mirrorOption)) << 6;
			dataBlock[0] |= byteMirrorPosition << 4;
			dataBlock[2] = (byte) mirrorPageAddr;
		} else {
			// With no mirror, the type and position bits are cleared and the mirror page becomes
			// 0.
			dataBlock[0] &= 0x04;
			dataBlock[2] = (byte) 0x00;
		}
		writeConfigPage(configPage, Arrays.copyOfRange(dataBlock, 0, 4), true);
		cachedUid = dataBlock;

	}

	/**
	 * enables/disables Modulation
	 * 
	 * @param enable
	 */
	@Override
	public void enableModulation(boolean enable) {

		if (cachedUid == null)
			cachedUid = readPage(configPage);
		byte[] dataBlock = Arrays.copyOfRange(cachedUid, 0, cachedUid.length);
		// Bit 2 of byte 0 is the modulation bit, which enableMirroring keeps when it rewrites byte
		// 0.
		if (enable)
			dataBlock[0] |= (byte) (1 << 2);
		else
			dataBlock[0] &= (byte) ((1 << 2) ^ 0xFF);
		writeConfigPage(configPage, Arrays.copyOfRange(dataBlock, 0, 4), true);
		cachedUid = dataBlock;

	}
	/**
	 * Enable\Disable NFCCounter Password Protection.
	 * 
	 * @param enable:
	 *            set to true/false to enable/disable NFC Counter Password .
	 */
	@Override
	public void enableCounterPwdProtection(boolean enable) {

		if (cachedUid == null)
			cachedUid = readPage(configPage);
		byte[] dataBlock = Arrays.copyOfRange(cachedUid, 0, cachedUid.length);

		// Bit 3 of byte 4 shares configPage+1 with the counter-enable bit 4. Both setters edit the
		// same cached copy, so one does not undo the other.
		if (enable)
			dataBlock[4] |= (byte) (1 << 3);
		else
			dataBlock[4] &= (byte) ((1 << 3) ^ 0xFF);
		writeConfigPage(configPage + 1, Arrays.copyOfRange(dataBlock, 4, 8), true);
		cachedUid = dataBlock;
	}
	
	@Override
	public void makeCardReadOnly() {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTAG", "Making Card Read Only :");
		if (cachedConfigPage == null)
			cachedConfigPage = readPage(2);
		byte[] dataBlock = Arrays.copyOfRange(cachedConfigPage, 0,  cachedConfigPage.length);
		dataBlock[2] = (byte) (dataBlock[2] | 0xF8);
		dataBlock[3] = (byte) (dataBlock[3] | 0xFF);
		writeConfigPage(2, Arrays.copyOfRange(dataBlock, 0, 4), true);
		
		// The dynamic lock page is cached in cachedPageData. NTAG213 ORs FF 0F into bytes 0 and 1,
		// NTAG216 ORs FF 3F, and NTAG215 changes only byte 0 because its byte-1 mask is 0x00.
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
		// Reads the dynamic lock page afresh rather than from cachedPageData. Byte 2 gets 0x3F,
		// 0x0F or 0x7F by type; for any other card type the page is written back unchanged.
		byte[] res = readPage(dynamicLockPage);
		byte[] dataBlock = Arrays.copyOfRange(res, 0, res.length);
		if (cardType == CardType.NTag213) {
			dataBlock[2] = (byte) (dataBlock[2] | 0x3F);
		} else if (cardType == CardType.NTag215) {
			dataBlock[2] = (byte) (dataBlock[2] | 0x0F);
		} else if (cardType == CardType.NTag216) {
			dataBlock[2] = (byte) (dataBlock[2] | 0x7F);
		}
		writeConfigPage(dynamicLockPage, Arrays.copyOfRange(dataBlock, 0, 4), true);
	}
}
