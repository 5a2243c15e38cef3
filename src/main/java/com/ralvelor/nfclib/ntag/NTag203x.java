/*
 * Drives an NTAG203-family tag of 42 four-byte pages: user data on pages 4 to 39, block-lock bits
 * on page 40 and a two-byte counter on page 41. The lock methods read page 40, OR bits into the
 * returned copy and write its first four bytes back through writeConfigPage, so they only ever add
 * lock bits. makeCardReadOnly instead caches the CC page and page 40 on first use and sends raw
 * write commands. Page-lock queries split at page 15: lower pages go to the base class, higher
 * ones to the page 40 bit map.
 */
package com.ralvelor.nfclib.ntag;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.exceptions.InvalidArgumentException;
import com.ralvelor.nfclib.interfaces.ILogger;

import java.util.Arrays;

public class NTag203x extends AbstractNTag implements INTag203x  {

	
	/**
	 * Copy of the CC page (page 2), read on the first makeCardReadOnly call and reused by later
	 * calls without re-reading; cachedConfigPage does the same for page 40.
	 */
	byte[] cachedCCPage = null;
	
	private byte[] cachedConfigPage = null;
	
	private int ccPage = 2;
	private int secondConfigPage = 40;
	private int counterPage = 41;
	
	/**
	 * Groups user pages 16 to 39 into lock blocks of four; the lock methods divide the page offset
	 * by it.
	 */
	private int pagesPerBlock = 0;
	private int configPage = 0;

	
	NTag203x(CustomModules mod) {		
		
		super(mod);
		
		// 168 bytes is 42 pages of four bytes (pages 0 to 41); 144 is the 36 user pages 4 to 39.
		pageSizeBytes = 168;
		maxNdefLength	= 144;
		unusedIntA = 0x2A;
		unusedIntB = 0x24;
		firstUserPage = 0x04;
		lastUserPage = 0x27;  // 0x27 = 39 , last user page
		lastValidPage = 0x29; // 0x29 == 41, last config page
		pagesPerBlock = 4;
		cardType = CardType.NTag203X;
		
		configPage = 40;
		
		// lastErrorText carries the delivery-type string that getCardDetails and getDeliveryType
		// report.
		this.lastErrorText = "NT2H0301F0DT[P/L]";
		
	}
	
	@Override
	public CardDetails getCardDetails() {
		
		CardDetails cd = new CardDetails();
		
		cd.userMemory = maxNdefLength;
		cd.totalMemory = pageSizeBytes;
		cd.cardName = cardType.getTagName();
		cd.deliveryType = lastErrorText;
		cd.vendorID = 4;
		// When the reader reports no protocol details, uid, atqa, sak and maxTranscieveLength keep
		// their CardDetails defaults.
		ProtocolDetails pd = getReader().getProtocolDetails();
		
		if(pd != null ) {
			
			cd.uid = pd.uid;
			cd.atqa = pd.atqa;
			cd.sak = pd.sak;
			cd.maxTranscieveLength = pd.maxTransceiveLength;
		}
		
		return cd;
	}
	
	
	@Override
	public int counterRead() {
		byte[] b = readPage(counterPage);
		// Only the first two bytes of page 41 form the count; bytesToInt decides their byte order.
		b = Arrays.copyOfRange(b, 0, 2);
		int count = CustomModules.getUtility().bytesToInt(b);
		return count;
	}


	@Override
	public void counterIncrement(int value) {
		
		int limit = 0;
		// The allowed step depends on the current count: 1 to 65535 while the counter reads zero,
		// 1 to 15 once it is non-zero. With the counter at 3, a value of 20 throws
		// InvalidArgumentException.
		if(counterRead() == 0) {
			limit = 65535;
			if(value <= 0 || value > limit) {
				throw new InvalidArgumentException("Value Range Should be betweeen 0x0001 to 0xFFFF");
			}
		} else {
			limit = 15;
			if(value <= 0 || value > limit) {
				throw new InvalidArgumentException("Value Range Should be betweeen 0x0001 to 0x000F");
			}
		}
		
		byte[] b1 = CustomModules.getUtility().intToBytes(value,2);
		// The two value bytes are padded with two zero bytes to fill the four-byte page, so value
		// 5 becomes intToBytes(5,2) followed by 00 00.
		byte[] finalBytes = CustomModules.getUtility().append(b1, new byte[]{0x00,0x00});
		writeConfigPage(counterPage, finalBytes, false);
	}


	@Override
	public void lockBlockOfPage(int pageAddress) {
		
		// Set the required bit to 1 to permanently block the required 
		// page/ block.
		
		if (pageAddress == configPage || pageAddress < 0x10 || pageAddress >0x29) {
			throw new InvalidArgumentException("Block of Page is only possible for page address from 16 to 41 , excluding Page No 40 "); 
		}
		
		byte[] config = this.readPage(configPage);
		
		// Pages 16 to 27 map to bits 0x02, 0x04 and 0x08 of byte 0 through (page-16)/4, so page 20
		// gives val 1 and bit 0x04. Pages 28 to 39 map to 0x20, 0x40 and 0x80 the same way, so
		// page 36 gives val 2 and bit 0x80. Page 41 maps to bit 0x10 of byte 1.
		if(pageAddress <= 0x1B) {
			int val = (pageAddress - 0x10)/pagesPerBlock;
			config[0] |= (0x02) <<val;
			
		}
		else if(pageAddress <= 0x27 && pageAddress > 0x1B) {
			int val = (pageAddress - 0x1C)/pagesPerBlock;
			config[0] |= (0x20) <<val; 
			
		}
		else if(pageAddress == 0x29) {
			config[1] |= (0x10);		
			
		}	
				
		
		// readPage returns more than page 40, so only its first four bytes are written back.
		writeConfigPage(configPage, Arrays.copyOfRange(config, 0, 4), true);

			
	}


	@Override
	public void blockDynamicLocking(int pageAddress) {
		// Set the required bit to 1 to permanently block the required 
		// page/ block.

		if (pageAddress <= 15 && pageAddress >= 3) {
			throw new InvalidArgumentException("blockDynamicLocking for Page is only possible for page address from 16 to 41 , excluding Page No 40 "); 
		}
		
		byte[] config = this.readPage(configPage);
				
		if(pageAddress >0x0F && pageAddress <=0x1B) {
			config[0] =  (byte) (config[0] | 1); 

		}
		else if(pageAddress >0x1B && pageAddress <=0x27) {
			config[0] =  (byte) (config[0] | 0x10); 

		}
		else if(pageAddress == 0x29) {
			config[1] =  (byte) (config[1] | 0x01); 

		}	
				
		
		writeConfigPage(configPage, Arrays.copyOfRange(config, 0, 4), true);

		
	}
	
	@Override
	public boolean isPageLocked(int pageAddress) {
		
		// Pages 3 to 15 use the base-class check. Every other address goes to isBlockOfPageLocked,
		// which throws InvalidArgumentException for pages 0 to 2 and 40.
		if(pageAddress <= 15 && pageAddress >= 3) {
			return super.isPageLocked(pageAddress);
		}
		
		else {
			return isBlockOfPageLocked(pageAddress);
		}
			
	}
	
	
	@Override
	public boolean isBlockOfPageLocked(int pageAddress) {
		// Checks whether the block-locking bit for the page's block is set.
		
		if (pageAddress == configPage || pageAddress < 0x10 || pageAddress >0x29) {
			throw new InvalidArgumentException("Checking Block of Page status is only possible for page address from 16 to 41 , excluding Page No 40 "); 
		}
		
		boolean isLocked = true;
		byte[] config = this.readPage(configPage);
		int val1;
		byte b1;
		
		// Tests the same bit that lockBlockOfPage sets for this page; the page counts as locked
		// only if that bit is set.
		if(pageAddress <= 0x1B) {
			val1 = (pageAddress - 0x10)/pagesPerBlock;
			b1 = (byte) (2 << val1);
			if((config[0] & b1) != b1) {
				isLocked = false;
			}
			
		}
		else if(pageAddress <= 0x27 && pageAddress > 0x1B) {
			val1 =  (pageAddress - 0x1C)/pagesPerBlock;
			b1 =  (byte) (32 << val1);
			
			if((config[0] & b1) != b1) {
				isLocked = false;
			}
			
		}
		else if(pageAddress == 0x29) {
			if((config[1] & 0x10) != 0x10) {
				isLocked = false;
			}			
		}
		else {
			isLocked = false;
		}
						
		return isLocked;

	}


	@Override
	public void makeCardReadOnly() {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTAG", "Making Card Read Only :");
		if(cachedCCPage == null) {
			cachedCCPage = readPage(ccPage);
		}
		byte[] b = Arrays.copyOfRange(cachedCCPage, 0, cachedCCPage.length);
		// Byte 2 gains bits 0xF8 and byte 3 all bits. The 0xA2 command with the page number and
		// four data bytes goes straight to the tag rather than through writeConfigPage.
		b[2] |= 0xF8;
		b[3] |= (byte)0xFF;
		// make block locking bytes read only
		
		exchangeApdu(CustomModules.getUtility().append(new byte[] { (byte)0xA2, (byte)ccPage }, Arrays.copyOfRange(b, 0, 4)));
		// extra protect config page
		
		if(cachedConfigPage == null) {
			cachedConfigPage = readPage(configPage);
		}
		byte[] b2 = Arrays.copyOfRange(cachedConfigPage, 0, cachedConfigPage.length);
		// 0xEE sets all six byte-0 block-lock bits used by lockBlockOfPage
		// (0x02|0x04|0x08|0x20|0x40|0x80), and 0x10 is the page 41 lock bit in byte 1.
		b2[0] |=  (byte) 0xEE;
		b2[1] |=  0x10;
		exchangeApdu(CustomModules.getUtility().append(new byte[] { (byte)0xA2, (byte)configPage }, Arrays.copyOfRange(b2, 0, 4)));
		
		boolean result = true;
		
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTAG", "write RESULT: SUCCESS " + result);

		modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTAG", "lockPage RESULT" + (result ? "SUCCESS" : "FAILED"));
	}
	
	@Override
	public void formatT2T() {
		super.formatT2T();
	}
	
	@Override
	public void disableLockingAndConfiguration() {
		// The base class blocks static and CC locking first, then the page 40 dynamic blocking
		// bits are set.
		lockTheBlockingOfAllStaticPagesAndCCPage();
		lockTheBlockingOfAllDynamicPages();
	}

	@Override
	public void lockTheBlockingOfAllDynamicPages() {
		// Disable locking bits for all dynamic data...
		byte[] staticL = this.readPage(configPage);
		byte[] b = Arrays.copyOfRange(staticL, 0, staticL.length);
		
		// 0x11 sets both byte-0 bits used by blockDynamicLocking (0x01 and 0x10), and 0x01 sets
		// the one in byte 1, covering pages 16 to 39 and 41 at once.
		b[0] |= 0x11;
		b[1] |= 0x01;	
		writeConfigPage(configPage, Arrays.copyOfRange(b, 0, 4), true);
	}


	@Override
	public String getDeliveryType() {
		return lastErrorText;
	}

	@Override
	public int getTotalMemory() {
		return pageSizeBytes;
	}
	
		/**
		 * Value holder filled by getCardDetails; owner links it to the NTag203x that created it,
		 * and the -1, null and empty defaults remain wherever no value was supplied.
		 */
		public class CardDetails {
		
		private NTag203x owner;
		
		public CardDetails() {
			owner = NTag203x.this;
		}
		
		public int vendorID = -1;
		public String cardName = "";
		public String deliveryType = "";
		public byte[] uid = null;
		public int maxTranscieveLength = -1;
		public int totalMemory = -1;
		public int userMemory = 0;
		public byte[] atqa = null;
		public short sak = 0;
	}
}
