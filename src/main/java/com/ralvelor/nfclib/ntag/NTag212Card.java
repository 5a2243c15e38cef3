package com.ralvelor.nfclib.ntag;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.exceptions.InvalidArgumentException;
import com.ralvelor.nfclib.interfaces.ILogger;

import java.util.Arrays;

/**
 * Specific class for NTAG212 Cards
 * Extension of {@link NTag210}
 */
class NTag212Card extends NTag210 implements INTag210Extension {

	/**
	 * Version bytes reported by an NTAG212 card.
	 */
	private final static byte[] defaultConfig = new byte[] {
		0x00, 0x04, 0x04, 0x01,
		0x01, 0x00, 0x0e, 0x03
	};

	private byte[] cachedPage2 = null;
	private int staticLockPage = 2;
	int pagesPerLockBit=0, lockBitsGroupSize=0,dynamicLockPage=0;

	/**
	 * Constructor for NTAG212Card
	 * @param customModules Custom Modules object
	 */
	NTag212Card(CustomModules customModules) {
		super(customModules);

		// Memory layout for NTAG212: user pages run from 4 to 35 (0x23), page 36 holds the dynamic
		// lock bits, and page 40 (0x28) is the last valid page.
		pageSizeBytes = 0xA4;
		maxNdefLength = 0x80;
		unusedIntA = 0x29;
		unusedIntB = 0x20;
		firstUserPage = 0x04;
		lastUserPage = 0x23;
		lastValidPage=0x28;
		cardType = CardType.NTag212;
		// Each dynamic lock bit covers two pages, and each block-locking bit covers two lock bits,
		// that is four pages.
		pagesPerLockBit=2;
		lockBitsGroupSize=2;
		dynamicLockPage=36;
		pwdPage=39;
		packPage=40;
		configPage=37;
		lastErrorText = "NT2L1211G0DU[F/D]";
		version = getDefaultConfig();
	}

	/**
	 * Get a fixed default config for NTAG212.
	 * @return a fixed default config for NTAG212
	 */
	static byte[] getDefaultConfig() {
		return defaultConfig;
	}
	
	/**
	 * Get the details of the NTAG212 card.
	 */
	@Override
	public CardDetails getCardDetails() {
		CardDetails cardDetails = new CardDetails();
		cardDetails.userMemory = maxNdefLength;
		cardDetails.totalMemory = pageSizeBytes;
		cardDetails.version = version;
		cardDetails.cardName = cardType.getTagName();
		cardDetails.deliveryType = lastErrorText;
		cardDetails.vendorID = 4;
		ProtocolDetails protocolDetails = getReader().getProtocolDetails();
		if(protocolDetails != null) {
			cardDetails.uid=protocolDetails.uid;
			cardDetails.atqa=protocolDetails.atqa;
			cardDetails.sak=protocolDetails.sak;
			cardDetails.maxTranscieveLength=protocolDetails.maxTransceiveLength;
		}
		return cardDetails;
	}
	
	/** 
	 * To lock the Block of Page, we have to send write command to the dynamic lock page.<p>
	 * - We have to send 4 Bytes in the dynamic lock page by masking the specific bit.<p>
	 * - If we want to lock specific page PageNo., we have to mask specific bit in the dynamic lock page.<p>
	 * - Need to write the 4 byte in the dynamic lock page where we have set the specific bit.<p>
	 * @see lockBitsGroupSize
	 * @see pagesPerLockBit
	 * @param pageAddress address of page to be locked
	 */
	public void lockBlockOfPage(int pageAddress) {
		// Only pages 16 up to lastUserPage can be locked dynamically; pages 3 to 15 use the static
		// lock bits instead.
		if (pageAddress == dynamicLockPage || pageAddress < 0x10 || pageAddress > lastUserPage)
			throw new InvalidArgumentException("Block of Page is only possible for page address from 16 to "
		+ lastUserPage + " , excluding Page No  " + dynamicLockPage);

		// The dynamic lock page is read once and then cached, so later calls build on earlier
		// writes without reading the card again.
		if (cachedPageData == null)
			cachedPageData = readPage(dynamicLockPage);
		byte[] reqBytes = Arrays.copyOfRange(cachedPageData, 0, cachedPageData.length);

		// Example: page 20 gives block (20-16)/2 = 2, which sets bit 2 of byte 0; page 35 gives
		// block 9, which sets bit 1 of byte 1.
		int blockNumber = (pageAddress - 16) / pagesPerLockBit;
		reqBytes[blockNumber/8] = (byte) (reqBytes[blockNumber/8] | (1<<(blockNumber%8)));
		// Only the first four bytes are written because a page holds four bytes; the rest of the
		// read buffer is ignored.
		writeConfigPage(dynamicLockPage, Arrays.copyOfRange(reqBytes, 0, 4), true);
		// The cache is updated only after the write returns, so a failed write leaves the previous
		// cached state in place.
		cachedPageData = reqBytes;
	}
	
	/**
	 * It is also considered that the block of pages is locked based on the page address 
	 * given by pageNo does the work of isPageLocked
	 * @param pageAddress address of page
	 */
	@Override
	public boolean isPageLocked(int pageAddress) {
		// To check the page locked or not for block 1
		if (pageAddress <= 0x0F && pageAddress >= 3){
			return super.isPageLocked(pageAddress);
		} else {
			// To check for dynamic locks
			return isBlockOfPageLocked(pageAddress);
		}
	}

	
	/**
	 * Method to check the bit of page is locked or not for the given Page No.<p>
	 * Need to check bit is set or not for specific PageNo in the dynamic lock page.<p>
	 * @param pageAddress address of page
	 * @return true if it is locked
	 * @see lockBlockOfPage
	 */
	public boolean isBlockOfPageLocked(int pageAddress){
		// Uses the same address range as lockBlockOfPage, so the bit checked here is the one that
		// method sets.
		if (pageAddress == dynamicLockPage || pageAddress < 0x10 || pageAddress > lastUserPage)
			throw new InvalidArgumentException("Checking Block of Page Status is only possible for page address from 16 to "
		+ lastUserPage + " , excluding Page No  " + dynamicLockPage);

		if (cachedPageData == null)
			cachedPageData = readPage(dynamicLockPage);
		byte[] reqBytes = Arrays.copyOfRange(cachedPageData, 0, cachedPageData.length);

		byte bitNumber;
		int byteNumber;
		int pageDifference = pageAddress - 0x10;
		// The shift binds before the modulo here, which is the same as taking the modulo first
		// only while the block index stays below 32.
		bitNumber = (byte)((1 << (pageDifference / pagesPerLockBit) % 8));
		byteNumber = (pageDifference / pagesPerLockBit) / 8;
		return (reqBytes[byteNumber] & bitNumber) != bitNumber ? false : true;
	}
	
	/**
	 * Sets the bit in byte 2 of the dynamic lock page that blocks further
	 * dynamic locking of the group of pages containing the given page.
	 */
	public void blockDynamicLocking(int pageAddress){
		if (pageAddress == dynamicLockPage || pageAddress < 0x10 || pageAddress > lastUserPage)
			throw new InvalidArgumentException("Block of Page is only possible for page address from 16 to "
		+ lastUserPage + " , excluding Page No  " + dynamicLockPage);

		if (cachedPageData == null)
			cachedPageData = readPage(dynamicLockPage);
		byte[] reqBytes = Arrays.copyOfRange(cachedPageData, 0, cachedPageData.length);

		// Example: page 24 gives group (24-16)/(2*2) = 2, which sets bit 2 of byte 2 in the
		// dynamic lock page.
		int blockNumber = (pageAddress - 16) / (lockBitsGroupSize*pagesPerLockBit);
		reqBytes[2] = (byte)(reqBytes[2] | (1<<blockNumber));
				
		writeConfigPage(dynamicLockPage, Arrays.copyOfRange(reqBytes, 0, 4), true);
		cachedPageData = reqBytes;
	}
	
	/**
	 * Method to make card to read only.
	 */
	@Override
	public void makeCardReadOnly() {

		//---------- lock Static Locks ---------------//
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTAG", "Making Card Read Only :");
		// Page 2 is cached separately from the dynamic lock page, because it holds the static lock
		// bytes in bytes 2 and 3.
		if (cachedPage2 == null)
			cachedPage2 = readPage(2);
		byte[] reqstaticlockBytes = Arrays.copyOfRange(cachedPage2, 0, cachedPage2.length);
		// OR-ing sets every static lock bit for pages 3 to 15 while keeping the upper bits of byte
		// 2 that were already set; lock bits cannot be cleared once set.
		reqstaticlockBytes[2] = (byte)(reqstaticlockBytes[2] | 0xF8);
		reqstaticlockBytes[3] = (byte)(reqstaticlockBytes[3] | 0xFF);

		// Write to static lock page 2
		writeConfigPage(2, Arrays.copyOfRange(reqstaticlockBytes, 0, 4), true);

		//---------- lock Dynamic Locks ---------------//
		if (cachedPageData == null)
			cachedPageData = readPage(dynamicLockPage);
		byte[] reqdyndata = Arrays.copyOfRange(cachedPageData, 0, cachedPageData.length);

		// Bytes 0 and 1 hold the per-pair lock bits for pages 16 to 35, which is ten bits, hence
		// 0xFF plus the low two bits 0x03.
		reqdyndata[0] = (byte)(reqdyndata[0] | 0xFF);
		reqdyndata[1] = (byte)(reqdyndata[1] | 0x03);

		// Write to the dynamic lock page
		writeConfigPage(dynamicLockPage, Arrays.copyOfRange(reqdyndata, 0, 4), true);
		cachedPageData = reqdyndata;

		modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTAG", "write RESULT: SUCCESS "+true);
		
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTAG", "lockPage RESULT"+"SUCCESS");
	}

	@Override
	public void disableLockingAndConfiguration() {
		// The order matters: the blocking bits are set first and the configuration is locked last,
		// because locking the configuration may stop later writes from taking effect.
		lockTheBlockingOfAllStaticPagesAndCCPage();
		lockTheBlockingOfAllDynamicPages();
		lockTheConfiguration();
	}
	
	public void lockTheBlockingOfAllDynamicPages() {
		int blockNumber = 0;
		byte[] configData = readPage(dynamicLockPage);
		byte[] reqBytes = Arrays.copyOfRange(configData, 0, configData.length);
		// Sets bits 0 to 4 of byte 2, covering all five four-page groups from page 16 to page 35.
		for(int i=0; i<5; i++){
			blockNumber = i;
			reqBytes[2] = (byte)(reqBytes[2] | (1<<blockNumber));
		}
		// Reads the card directly and does not refresh cachedPageData, so the cache can go stale
		// after this call.
		writeConfigPage(dynamicLockPage, Arrays.copyOfRange(reqBytes, 0, 4), true);
	}

}
