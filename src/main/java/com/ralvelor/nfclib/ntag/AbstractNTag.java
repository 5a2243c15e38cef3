/*
 * Drives a Type 2 tag through short command frames sent by exchangeApdu: 0x30 reads from a page,
 * 0xA2 writes one 4-byte page, and getVersionBytes sends 0x60. The public read, write, readNDEF
 * and writeNDEF methods first send a usage event chosen by cardType, then go through readPage and
 * writePage. Those two check page bounds held in package fields, and the bounds start at zero
 * here, so readPage accepts only page 0 until they are assigned. The lock bytes of page 2 and the
 * capability container of page 3 are cached after their first read. The lock methods replace the
 * page-2 cache only after a verified write has succeeded.
 */
package com.ralvelor.nfclib.ntag;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.analytics.AnalyticsTracker;
import com.ralvelor.nfclib.exceptions.InvalidArgumentException;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.exceptions.PICCException;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.ILogger.LogLevel;
import com.ralvelor.nfclib.interfaces.IReader;
import com.ralvelor.nfclib.ndef.INdefMessage;
import com.ralvelor.nfclib.ndef.NdefMessageWrapper;

import java.util.Arrays;
import java.util.HashMap;

public abstract class AbstractNTag implements INTag {
	/**
	 * Supplies the logger and the transceive channel that every card exchange and getReader go
	 * through.
	 */
	CustomModules modules;
	
	/**
	 * Picks which usage event the public operations send and, for the I2C 2K types, which page-0
	 * bytes getManufacturerUID returns.
	 */
	CardType cardType = CardType.NTag203X;
	int pageSizeBytes =0;
	/**
	 * Upper bound on the encoded TLV in writeNDEF; at its default of 0 every writeNDEF call
	 * throws, since any TLV is longer.
	 */
	int maxNdefLength =0;
	    
	int unusedIntA = 0;
	int unusedIntB = 0;
	
	/**
	 * readNDEF and writeNDEF start at firstUserPage, clear runs through lastUserPage, and readNDEF
	 * sizes user memory as (lastUserPage - firstUserPage + 1) * 4 bytes.
	 */
	int firstUserPage = 0;
	int lastUserPage = 0;
	int lastValidPage = 0;
	int firstValidPage = 0;
	/**
	 * Lower bound for writes, so pages 2 and up can be written while reads are bounded by
	 * firstValidPage instead.
	 */
	int configStartPage=2;
    /**
     * Page holding the capability container; isT2T treats a first byte of 0xE1 here as a Type 2
     * tag.
     */
    private int capabilityContainerPage = 3;
	
	String lastErrorText = "";
	
	private int ccPageAddress = 2;
	private boolean isNxpCard = false;


	/**
	 * Maps a one-byte card reply to a message. Keys are boxed as Byte, so lookups with resp[0]
	 * match them; int keys would never be found.
	 */
	private static HashMap ERROR_MESSAGES = null;
	byte[] cachedUid = null;
	/**
	 * Copy of the reply to readPage(2); bytes 2 and 3 hold the lock bits used by the lock methods.
	 * It is loaded lazily and replaced only after a verified write, so a failed write leaves it as
	 * it was.
	 */
	private byte[] cachedConfigPages=null;
	/**
	 * Filled on the first successful loadCapabilityContainer and not re-read after that.
	 */
	byte[] cachedCapabilityContainer=null;
	byte[] cachedPageData=null;
	
	static {
		ERROR_MESSAGES = new HashMap();
		ERROR_MESSAGES.put((byte) 0x0A,
				"Positive Acknowledgement.");
		ERROR_MESSAGES.put((byte) 0x01,
				"Parity or CRC Check error.");
		ERROR_MESSAGES.put((byte) 0x00,
				"Unknown Error.");
		ERROR_MESSAGES.put((byte) 0x05,
				"NAK for EEPROM write error.");
		ERROR_MESSAGES.put((byte) 0x03,
				"NAK for Arbiter locked to I2C.");
		ERROR_MESSAGES.put((byte) 0x04,
				"NAK for invalid authentication counter overflow.");
		ERROR_MESSAGES.put((byte) 0x07,
				"NAK for EEPROM Write Error I2C.");
	}

	AbstractNTag(CustomModules modules){
		this.modules =  modules;
	}
	
	/**
	 * Logs the command, exchanges it and returns the reply. A one-byte reply that is a table key
	 * other than 0x0A throws PICCException with its message. A lone 0x0A, an unknown single byte
	 * and any longer reply are returned unchanged.
	 */
	final byte [] exchangeApdu(byte [] cmd){
		modules.getLogger().log(LogLevel.DEBUG, "NTAG",
				"Sending to Card: "
						+ CustomModules.getUtility().dumpBytes(cmd));
		byte[] resp = modules.getTransceive().apduExchange(cmd);
		modules.getLogger().log(LogLevel.DEBUG, "NTAG",
				"Recived from Card: "
						+ CustomModules.getUtility().dumpBytes(resp));
		if (resp.length == 1 && ERROR_MESSAGES.containsKey(resp[0])&& resp[0]!=0x0A) {
			modules.getLogger()
					.log(LogLevel.DEBUG, "NTAG",
							"Positive Acknowledgemnt was not received!");
			throw new PICCException((String) ERROR_MESSAGES
					.get(Byte.valueOf(resp[0] )));
		}
		return resp;
	}
	
	public IReader getReader() {
		return modules.getTransceive().getReader();
	}
	
	/**
	 * Static, so it needs no tag object. It sends the single byte 0x60 and, unlike exchangeApdu,
	 * appends the numeric code to the message: reply 0x05 gives the EEPROM text followed by 5.
	 */
	static byte[] getVersionBytes(CustomModules modules){
		byte[] cmd = new byte[] {(byte)0x60};
		modules.getLogger().log(LogLevel.DEBUG, "NTAG", "Sending to Card: " + CustomModules.getUtility().dumpBytes(cmd));
		byte[] resp = modules.getTransceive().apduExchange(cmd);
		modules.getLogger().log(LogLevel.DEBUG, "NTAG", "Recived from Card: " + CustomModules.getUtility().dumpBytes(resp));
		if (resp.length == 1 && ERROR_MESSAGES.containsKey(resp[0])&&resp[0]!=0x0A) {
			throw new PICCException((String) ERROR_MESSAGES.get(Byte.valueOf(resp[0]))
					+ (int) resp[0]);
		}
		return resp;
	} 
	
	/**
	 * Throws when the address lies outside firstValidPage..lastValidPage; the message also quotes
	 * the user range.
	 */
	final void validatePageAddress(int pageAddress){
		if (pageAddress > lastValidPage || pageAddress < firstValidPage) {
			throw new InvalidArgumentException(
					java.lang.String
							.format(
									"Page address is not valid , Valid page address is from %d to %d and"
											+ "User page address is from %d to %d",
									firstValidPage, lastValidPage,
									firstUserPage,
									lastUserPage));
		}
	}
	
	/**
	 * Same check as validatePageAddress, but starting at configStartPage, so pages 0 and 1 are
	 * refused for writing while the lock bytes on page 2 can be written.
	 */
	final void validateConfigPageAddress(int pageAddress){
		if (pageAddress > lastValidPage || pageAddress < configStartPage) {
			throw new InvalidArgumentException(
					java.lang.String
							.format(
									"Page address is not valid , Valid page address is from %d to %d and"
											+ "User page address is from %d to %d",
									configStartPage, lastValidPage,
									firstUserPage,
									lastUserPage));
		}
	}
	
	public int getFirstUserpage() {
		return firstUserPage;
	}

	public int getLastUserPage() {

		return lastUserPage;
	}

	public CardType getType() {
		return cardType;
	}

	/**
	 * Sets the single lock bit of a page from 3 to 15 and writes bytes 0..3 of page 2 back with
	 * verification. Pages 3 to 7 map to byte 2 bits 3 to 7 (page 5: 0x08 << 2 = 0x20). Pages 8 to
	 * 15 map to byte 3 bits 0 to 7 (page 10: 0x01 << 2 = 0x04).
	 */
	public void lockPage(int pageNumber) {
		modules.getLogger().log(LogLevel.DEBUG, "NTAG", "lockPage PARAMETERS: address: " + pageNumber);
		if (pageNumber>15||pageNumber<3){
			throw new InvalidArgumentException("Locking Single page is Not possible for the page address greater than 15 or less than 3, use lockblock api.");
		}
		if (cachedConfigPages == null) {
			cachedConfigPages = readPage(2);
		}
		// Works on a copy so the cache changes only after writeConfigPage returns; only the first
		// four bytes go to the tag, and any further bytes of the read stay in the cache.
		byte[] locks = Arrays.copyOfRange(cachedConfigPages, 0, cachedConfigPages.length);
		if (pageNumber<=7){
			locks[2] |=(0x08 << (pageNumber-3));
		} else {
			locks[3] |=(0x01 << (pageNumber-8));		
		}
		writeConfigPage(2, Arrays.copyOfRange(locks, 0, 4), true);
		cachedConfigPages=locks;
		modules.getLogger().log(LogLevel.DEBUG, "NTAG", "lockPage RESULTSUCCESS");
	}

	/**
	 * Sets one block-locking bit in byte 2 of page 2: 0x01 for page 3, 0x02 for pages 4 to 9, and
	 * 0x04 for pages 10 to 15, so page 12 sets 0x04. The write is verified and cached as in
	 * lockPage.
	 */
	public void blockStaticLocking(int pageNumber) {
		modules.getLogger().log(LogLevel.DEBUG, "NTAG", "blockStaticLocking PARAMETERS: address: " + pageNumber);
		if (pageNumber>15||pageNumber<3){
			throw new InvalidArgumentException("blockStaticLocking  is Not possible for the page address greater than 15 or less than 3, use blockDynamicLocking api.");
		}
		if (cachedConfigPages == null) {
			cachedConfigPages = readPage(2);
		}
		byte[] locks = Arrays.copyOfRange(cachedConfigPages, 0, cachedConfigPages.length);
		if (pageNumber==3) locks[2] |=0x01;
		else if (pageNumber<=9&&pageNumber>3) locks[2] |=0x02;
		else locks[2] |=0x04;
		writeConfigPage(2, Arrays.copyOfRange(locks, 0, 4), true);
		cachedConfigPages=locks;
		modules.getLogger().log(LogLevel.DEBUG, "NTAG", "blockStaticLocking  RESULTSUCCESS");
	}

	/**
	 * Tests the same bit positions that lockPage sets, loading page 2 once if it isn't cached.
	 * Pages outside 3..15 report false without touching the card, so writePage treats them as
	 * unlocked.
	 */
	public boolean isPageLocked(int pageNumber) {
		modules.getLogger().log(LogLevel.DEBUG, "NTAG", "isPageLocked PARAMETERS: address: " + pageNumber);
	    if (pageNumber>15||pageNumber<3){
	        return false;
	    }
	    	if (cachedConfigPages == null) {
	    		cachedConfigPages = readPage(2);
	    	}
	    	byte[] locks = Arrays.copyOfRange(cachedConfigPages, 0, cachedConfigPages.length);
	    	if (pageNumber<=7){
	    		if ((locks[2]&(0x08<<(pageNumber-3)))==(0x08<<(pageNumber-3))) return true;
                return false;
	    	}	else {
	    		if ((locks[3]&(0x01<<(pageNumber-8)))==(0x01<<(pageNumber-8))) return true;
	    		else return false;		
	    	}
	    }
	
	/**
	 * Checks the read bounds, then sends 0x30 with the page number and returns the reply as the
	 * card sends it, with no length check.
	 */
	final byte[] readPage(int pageAddress) {
		modules.getLogger().log(LogLevel.DEBUG, "NTAG",
				"read PARAMETERS: address: " + pageAddress);
		validatePageAddress(pageAddress);
			return exchangeApdu(new byte[] { 0x30, (byte) pageAddress });
	}

	/**
	 * Sends one usage event naming the card family, then reads; types not listed send no event.
	 * Each event joins category, operation and family with the same separator string.
	 */
	public byte[] read(int pageAddress) {
	    if(cardType == CardType.NTag203X) {
	        AnalyticsTracker.getInstance().sendEvent("Tag Operation"+"!@#$%^&*"+ "Read tag"+"!@#$%^&*"+ "NTag203x");
        }
	    else if(cardType == CardType.NTag210) {
            AnalyticsTracker.getInstance().sendEvent("Tag Operation"+"!@#$%^&*"+ "Read tag"+"!@#$%^&*"+ "NTag210");
        }
        else if(cardType == CardType.NTag210u) {
            AnalyticsTracker.getInstance().sendEvent("Tag Operation"+"!@#$%^&*"+ "Read tag"+"!@#$%^&*"+ "NTag210u");
        }else if(cardType == CardType.NTag212) {
            AnalyticsTracker.getInstance().sendEvent("Tag Operation"+"!@#$%^&*"+ "Read tag"+"!@#$%^&*"+ "NTag212");
        }
        else if(cardType == CardType.NTag213) {
            AnalyticsTracker.getInstance().sendEvent("Tag Operation"+"!@#$%^&*"+ "Read tag"+"!@#$%^&*"+ "NTag213");
        }
        else if(cardType == CardType.NTag213F) {
            AnalyticsTracker.getInstance().sendEvent("Tag Operation"+"!@#$%^&*"+ "Read tag"+"!@#$%^&*"+"NTag213F");
        }else if(cardType == CardType.NTag216) {
            AnalyticsTracker.getInstance().sendEvent("Tag Operation"+"!@#$%^&*"+ "Read tag"+"!@#$%^&*"+ "NTag216");
        }
        else if(cardType == CardType.NTag216F) {
            AnalyticsTracker.getInstance().sendEvent("Tag Operation"+"!@#$%^&*"+ "Read tag"+"!@#$%^&*"+"NTag216F");
        }else if(cardType == CardType.NTag215) {
            AnalyticsTracker.getInstance().sendEvent("Tag Operation" + "!@#$%^&*" + "Read tag" + "!@#$%^&*" + "NTag215");
        }else if(cardType == CardType.NTagI2C1K || cardType ==CardType.NTagI2C2K) {
            AnalyticsTracker.getInstance().sendEvent("Tag Operation"+"!@#$%^&*"+ "Read tag"+"!@#$%^&*"+"NTagI2C");
        }
        else if(cardType ==CardType.NTagI2CPlus1K || cardType ==CardType.NTagI2CPlus2K) {
            AnalyticsTracker.getInstance().sendEvent("Tag Operation"+"!@#$%^&*"+ "Read tag"+"!@#$%^&*"+ "NTagI2C plus");
        }
		return readPage(pageAddress);
	}
	
	/**
	 * Checks the capability container and requires the NDEF TLV tag 0x03 at firstUserPage. It then
	 * parses the TLV length, reads only as many 16-byte blocks as the TLV needs, and wraps the
	 * message bytes.
	 */
	public INdefMessage readNDEF() {
	    if(cardType == CardType.NTag203X) {
	        AnalyticsTracker.getInstance().sendEvent("Tag Operation"+"!@#$%^&*"+ "NDEF Read"+"!@#$%^&*"+ "NTag203x");
        }
        else if(cardType == CardType.NTag210) {
            AnalyticsTracker.getInstance().sendEvent("Tag Operation"+"!@#$%^&*"+ "NDEF Read"+"!@#$%^&*"+"NTag210");
        }
        else if(cardType == CardType.NTag210u) {
            AnalyticsTracker.getInstance().sendEvent("Tag Operation"+"!@#$%^&*"+ "NDEF Read"+"!@#$%^&*"+ "NTag210u");
        }
        else if(cardType == CardType.NTag212) {
            AnalyticsTracker.getInstance().sendEvent("Tag Operation"+"!@#$%^&*"+"NDEF Read"+"!@#$%^&*"+ "NTag212");
        }
        else if(cardType == CardType.NTag213) {
            AnalyticsTracker.getInstance().sendEvent("Tag Operation"+"!@#$%^&*"+ "NDEF Read"+"!@#$%^&*"+ "NTag213");
        }
        else if(cardType == CardType.NTag213F) {
            AnalyticsTracker.getInstance().sendEvent("Tag Operation"+"!@#$%^&*"+"NDEF Read"+"!@#$%^&*"+ "NTag213F");
        }
        else if(cardType == CardType.NTag216) {
            AnalyticsTracker.getInstance().sendEvent("Tag Operation"+"!@#$%^&*"+"NDEF Read"+"!@#$%^&*"+ "NTag216");
        }
        else if(cardType == CardType.NTag216F) {
            AnalyticsTracker.getInstance().sendEvent("Tag Operation"+"!@#$%^&*"+ "NDEF Read"+"!@#$%^&*"+"NTag216F");
        }else if(cardType == CardType.NTag215) {
            AnalyticsTracker.getInstance().sendEvent("Tag Operation" + "!@#$%^&*" + "NDEF Read" + "!@#$%^&*" + "NTag215");
        }else if(cardType == CardType.NTagI2C1K || cardType ==CardType.NTagI2C2K) {
            AnalyticsTracker.getInstance().sendEvent("Tag Operation"+"!@#$%^&*"+ "NDEF Read"+"!@#$%^&*"+"NTagI2C");
        }
        else if(cardType ==CardType.NTagI2CPlus1K || cardType ==CardType.NTagI2CPlus2K) {
            AnalyticsTracker.getInstance().sendEvent("Tag Operation"+"!@#$%^&*"+"NDEF Read"+"!@#$%^&*"+"NTagI2C plus");
        }
	    // isT2T re-reads page 3 on every call, while loadCapabilityContainer reads it once and
	    // then uses the cache.
	    if (!isT2T()){
			throw new UsageException("Card is Not NDEF formatted.");
		}
		else if (!loadCapabilityContainer(true, false)) {
			throw new SecurityException("Read Access is Denied.");
		}
		byte [] data = null;
		byte [] tlv = readPage(firstUserPage);
		if (tlv[0]!=0x03){
			throw new UsageException("No NDEF Message TLV is found , Card is not NDEF formatted.");
		}else{
			int ndefTlvLength = 0;
			// A length byte of 0xFF selects the long form, whose length comes from bytes 2 and 3
			// passed to bytesToInt as tlv[3], tlv[2]; otherwise byte 1 alone is the length.
			if ((tlv[1] & 0xFF) == 0xFF) {
				ndefTlvLength = CustomModules.getUtility().bytesToInt(new byte[] {tlv[3], tlv[2] });
				modules.getLogger().log(LogLevel.DEBUG, "NTAG", "NDEF Message Length to be Read : " + ndefTlvLength);
			} else {
				ndefTlvLength = CustomModules.getUtility().bytesToInt(new byte[] { tlv[1] });
			}
			 
			// The header is 4 bytes when the length is 255 or more, otherwise 2; the payload
			// starts right after it.
			int tlvLength =0;
			if (ndefTlvLength >= 0xFF)
				tlvLength = 4;
			else
				tlvLength = 2;
			int userMemoryLength = (lastUserPage - firstUserPage + 1) * 4;
			// Refuses a length the user area cannot hold before any further read. With pages 4 to
			// 39 there are 36 * 4 = 144 bytes, so a 2-byte header plus 143 bytes throws.
			if (ndefTlvLength + tlvLength > userMemoryLength) {
				throw new UsageException(
						java.lang.String.format(
								"NDEF TLV length exceeds the user memory of %d bytes.", userMemoryLength));
			}
			int len=0;
			// each read returns four pages (16 bytes)
			for ( int i=0; i<(ndefTlvLength+tlvLength)/16; i++,len++){
				data = CustomModules.getUtility().append(data, readPage(firstUserPage+(i<<2)));
			}
			
			if(((ndefTlvLength+tlvLength)%16)>0)
				data = CustomModules.getUtility().append(data, readPage(firstUserPage+(len<<2)));
			
			// Drops the header and the unused tail, so for that example it keeps bytes 2 to 21 of
			// the 32 bytes read.
			byte oneMessage[] = Arrays.copyOfRange(data, tlvLength, ndefTlvLength+tlvLength);
			INdefMessage ndefMessage = new NdefMessageWrapper(oneMessage);
			return ndefMessage;
		}
	}

	// Hook run before a page is written; subclasses may override it.
	void prepareWrite(int pageAddress, boolean disKeepRF){
	
	}
	
	/**
	 * Checks the length, the write bounds and the prepareWrite hook before the lock test, so the
	 * hook runs even when the page turns out to be locked. The lock test may read and cache page 2
	 * on the first write. The frame is 0xA2, the page, then the four bytes.
	 */
	void writePage(int pageAddress, byte[] data) {
		modules.getLogger().log(LogLevel.DEBUG, "NTAG",
				"write PARAMETERS: address: " + pageAddress + "data: "
						+ CustomModules.getUtility().dumpBytes(data));
		if (data == null || data.length != 4) {
			throw new InvalidArgumentException(
					"Data length Should be 4 bytes");
		}
		validateConfigPageAddress(pageAddress);
		prepareWrite(pageAddress, false);
		if(isPageLocked(pageAddress)) throw new UsageException("Page "+pageAddress+" is Locked and Not Availaible for Writing.");

		exchangeApdu(CustomModules.getUtility().append(new byte[] {
				(byte) 0xA2, (byte) pageAddress }, data));
		modules.getLogger()
				.log(LogLevel.DEBUG, "NTAG", "write RESULT: SUCCESS ");
	}

	/**
	 * Sends the same kind of event as read, then does the checked single-page write.
	 */
	public void write(int pageAddress, byte[] data) {
	    if(cardType == CardType.NTag203X) {
	        AnalyticsTracker.getInstance().sendEvent("Tag Operation"+"!@#$%^&*"+ "Write tag"+"!@#$%^&*"+ "NTag203x");
        }
	    else if(cardType == CardType.NTag210) {
            AnalyticsTracker.getInstance().sendEvent("Tag Operation"+"!@#$%^&*"+"Write tag"+"!@#$%^&*"+ "NTag210");
        }
        else if(cardType == CardType.NTag210u) {
            AnalyticsTracker.getInstance().sendEvent("Tag Operation"+"!@#$%^&*"+"Write tag"+"!@#$%^&*"+"NTag210u");
        }else if(cardType == CardType.NTag212) {
            AnalyticsTracker.getInstance().sendEvent("Tag Operation"+"!@#$%^&*"+"Write tag"+"!@#$%^&*"+ "NTag212");
        }
        else if(cardType == CardType.NTag213) {
            AnalyticsTracker.getInstance().sendEvent("Tag Operation"+"!@#$%^&*"+"Write tag"+"!@#$%^&*"+"NTag213");
        }
        else if(cardType == CardType.NTag213F) {
            AnalyticsTracker.getInstance().sendEvent("Tag Operation"+"!@#$%^&*"+ "Write tag"+"!@#$%^&*"+ "NTag213F");
        }
        else if(cardType == CardType.NTag216) {
            AnalyticsTracker.getInstance().sendEvent("Tag Operation"+"!@#$%^&*"+"Write tag"+"!@#$%^&*"+ "NTag216");
        }
        else if(cardType == CardType.NTag216F) {
            AnalyticsTracker.getInstance().sendEvent("Tag Operation"+"!@#$%^&*"+ "Write tag"+"!@#$%^&*"+"NTag216F");
        }else if(cardType == CardType.NTag215) {
            AnalyticsTracker.getInstance().sendEvent("Tag Operation" + "!@#$%^&*" + "Write tag" + "!@#$%^&*" + "NTag215");
        }else if(cardType == CardType.NTagI2C1K || cardType ==CardType.NTagI2C2K) {
            AnalyticsTracker.getInstance().sendEvent("Tag Operation"+"!@#$%^&*"+ "Write tag"+"!@#$%^&*"+"NTagI2C");
        }
        else if(cardType ==CardType.NTagI2CPlus1K || cardType ==CardType.NTagI2CPlus2K) {
            AnalyticsTracker.getInstance().sendEvent("Tag Operation"+"!@#$%^&*"+ "Write tag"+"!@#$%^&*"+"NTagI2C plus");
        }
	    writePage(pageAddress, data);
	}
	
	/**
	 * Writes one page without the lock test, so the lock bytes themselves can be changed. With
	 * isVerify it reads the page back and compares the first four bytes, throwing UsageException
	 * on a mismatch.
	 */
	final void writeConfigPage(int pageAddress, byte[] data, boolean isVerify) {
		modules.getLogger().log(LogLevel.DEBUG, "NTAG",
				"write PARAMETERS: address: " + pageAddress + "data: "
						+ CustomModules.getUtility().dumpBytes(data));
		validateConfigPageAddress(pageAddress);
		prepareWrite(pageAddress, false);
		if (data.length != 4) {
			
			throw new InvalidArgumentException(
					"Data length Should be 4 bytes");
		}
		modules.getLogger().log(LogLevel.DEBUG, "NTAG",
				"configWrite: Data to be transcived: "
						+ CustomModules.getUtility().dumpBytes(data));
		exchangeApdu(CustomModules.getUtility().append(
				new byte[] { (byte) 0xA2, (byte) pageAddress }, data));
		if (isVerify) {
			byte[] readData = Arrays.copyOfRange(exchangeApdu(new byte[] {
					0x30, (byte) pageAddress }), 0, 4);
			modules.getLogger().log(LogLevel.DEBUG, "NTAG",
					"configWrite: Data to be readAgain: "
							+ CustomModules.getUtility().dumpBytes(readData));
			if (!Arrays.equals(data, readData))
				throw new UsageException("Writing the configuration is failed...");
		}
		modules.getLogger()
				.log(LogLevel.DEBUG, "NTAG", "write RESULT: SUCCESS ");
	}

	/**
	 * Builds the TLV, adds the 0xFE terminator when there is room, checks the result against
	 * maxNdefLength and writes it from firstUserPage through writePage. Each page is therefore
	 * range- and lock-checked, and a locked page stops the write partway through.
	 */
	public void writeNDEF(INdefMessage ndefMessage) {
	    if(cardType == CardType.NTag203X) {
	        AnalyticsTracker.getInstance().sendEvent("Tag Operation"+"!@#$%^&*"+"NDEF Write"+"!@#$%^&*"+ "NTag203x");
        }
	    else if(cardType == CardType.NTag210) {
            AnalyticsTracker.getInstance().sendEvent("Tag Operation"+"!@#$%^&*"+ "NDEF Write"+"!@#$%^&*"+ "NTag210");
        }
        else if(cardType == CardType.NTag210u) {
            AnalyticsTracker.getInstance().sendEvent("Tag Operation"+"!@#$%^&*"+ "NDEF Write"+"!@#$%^&*"+"NTag210u");
        }
        else if(cardType == CardType.NTag212) {
            AnalyticsTracker.getInstance().sendEvent("Tag Operation"+"!@#$%^&*"+ "NDEF Write"+"!@#$%^&*"+ "NTag212");
        }
        else if(cardType == CardType.NTag213) {
            AnalyticsTracker.getInstance().sendEvent("Tag Operation"+"!@#$%^&*"+"NDEF Write"+"!@#$%^&*"+"NTag213");
        }
        else if(cardType == CardType.NTag213F) {
            AnalyticsTracker.getInstance().sendEvent("Tag Operation"+"!@#$%^&*"+"NDEF Write"+"!@#$%^&*"+"NTag213F");
        }
        else if(cardType == CardType.NTag216) {
            AnalyticsTracker.getInstance().sendEvent("Tag Operation"+"!@#$%^&*"+ "NDEF Write"+"!@#$%^&*"+ "NTag216");
        }
        else if(cardType == CardType.NTag216F) {
            AnalyticsTracker.getInstance().sendEvent("Tag Operation"+"!@#$%^&*"+ "NDEF Write"+"!@#$%^&*"+"NTag216F");
        }else if(cardType == CardType.NTag215) {
            AnalyticsTracker.getInstance().sendEvent("Tag Operation" + "!@#$%^&*" + "NDEF Write" + "!@#$%^&*" + "NTag215");
        }else if(cardType == CardType.NTagI2C1K || cardType ==CardType.NTagI2C2K) {
            AnalyticsTracker.getInstance().sendEvent("Tag Operation"+"!@#$%^&*"+ "NDEF Write"+"!@#$%^&*"+"NTagI2C");
        }
        else if(cardType ==CardType.NTagI2CPlus1K || cardType ==CardType.NTagI2CPlus2K) {
            AnalyticsTracker.getInstance().sendEvent("Tag Operation"+"!@#$%^&*"+"NDEF Write"+"!@#$%^&*"+ "NTagI2C plus");
        }
		modules.getLogger().log(LogLevel.DEBUG, "NTAG",
				"write PARAMETERS: NdefMessage: "
						+ CustomModules.getUtility().dumpBytes(ndefMessage.toByteArray()));
		if (!isT2T()){
			throw new UsageException("Card is Not Ndef Formated.");
		}
		if (!loadCapabilityContainer(false, true)){
			throw new SecurityException("Write Access is Denied.");
		}
			byte[] TLVLength = null;
			// Uses the long form once the message length reaches the value bytesToInt gives for
			// the byte 0xFF: 0x03 0xFF, then the 2-byte length from intToBytes in reversed order.
			// Otherwise the header is 0x03 and a single length byte.
			if (ndefMessage.toByteArray().length >= CustomModules.getUtility().bytesToInt(new byte[] { (byte) 0xFF })) {
				TLVLength = CustomModules.getUtility().append(
						new byte[] { (byte) 0x03, (byte) 0xFF }, CustomModules.getUtility().reverseBytes(
								CustomModules.getUtility().intToBytes(ndefMessage.toByteArray().length, 2)));
				modules.getLogger().log(LogLevel.DEBUG, "NTAG",
						"NDEF TLV : " + CustomModules.getUtility().dumpBytes(TLVLength));
			} else
				TLVLength = new byte[] { (byte) 0x03,
						(byte) ndefMessage.toByteArray().length };

			byte[] apdu = CustomModules.getUtility().append(TLVLength, ndefMessage.toByteArray());
			// The terminator is added only while the TLV is shorter than the limit, so a TLV
			// exactly maxNdefLength long is written without it. A longer one throws before any
			// page is written. A 10-byte message gives 12 bytes, plus 0xFE makes 13.
			if ( apdu.length < maxNdefLength) apdu =CustomModules.getUtility().append(apdu, new byte[]{(byte) 0xFE});
			if (apdu.length > maxNdefLength) {
				throw new InvalidArgumentException(
								java.lang.String.format(
										"NDEF TLV length should be less than %d bytes.", maxNdefLength));
			}
			 
			int start=0;
			int end=0;
			int len=0;
			// Writes the full pages; for 13 bytes that is three pages from firstUserPage, leaving
			// len at 3 for the partial page.
			for (int i=0; i< apdu.length/4; i++,len++){
				start  = (i<<2);
				end=start+4;
				writePage(firstUserPage+i, Arrays.copyOfRange(apdu, start, end));
			}
			int lastLength = apdu.length %4;
			if(lastLength>0) {
				byte[] lastBytes = Arrays.copyOfRange(apdu, apdu.length - lastLength, apdu.length);
				//Last page gets the remaining bytes, padded with zeros
				writePage(firstUserPage+len, Arrays.copyOfRange(lastBytes, 0, 4));
			}
			modules.getLogger().log(LogLevel.DEBUG, "NTAG", "writeNDEF RESULT: SUCCESS ");
			
		}
	
	/**
	 * Zeroes each user page that isPageLocked reports as unlocked, skipping locked ones so no
	 * UsageException stops the loop.
	 */
	public void clear() {
		byte[] clearData = { 0x00, 0x00, 0x00, 0x00 };
		for (int i = firstUserPage; i <= lastUserPage; i++) {
			if(!isPageLocked(i)) {
				writePage(i, clearData);
			}
		}
	}

	/**
	 * Has no skip, and writePage still runs its lock test, so the first locked page throws and the
	 * later pages stay untouched.
	 */
	final void clearUserPages() {
		byte[] clearData = { 0x00, 0x00, 0x00, 0x00 };
		for (int i = firstUserPage; i <= lastUserPage; i++) {
			writePage(i, clearData);
		}
	}
	
	/**
	 * Takes the UID from the reader's protocol details, so no card command is sent.
	 */
	public byte[] getUID() {
		return getReader().getProtocolDetails().uid;
	}
	
	/**
	 * Calls getManufacturerUID only for its effect on isNxpCard. A failed read is logged and the
	 * earlier value is returned; once set to true, the flag is never cleared.
	 */
	public boolean isNXP() {
		try {
			this.getManufacturerUID();
		} catch (NxpNfcLibException e) {
			modules.getLogger().log(LogLevel.ERROR, "NTAG", e.getMessage(), e);
		}
		return isNxpCard;
	}
	
	/**
	 * Needs the capability container to load, then writes an empty NDEF TLV (0x03, length 0) and
	 * the 0xFE terminator into firstUserPage.
	 */
	public void formatT2T() {
		if (!loadCapabilityContainer(true, true)){
			throw new SecurityException(
					"Either Read or Write access denied in Capability Container");
		}
		else writePage(firstUserPage,
				new byte[] { (byte) 0x03, (byte) 0x00, (byte) 0xFE,
						(byte) 0x00 });
	}
	
	/**
	 * Returns true when page 3 is already cached or the read succeeds, and false after logging a
	 * NxpNfcLibException.
	 */
	boolean loadCapabilityContainer(boolean readAccess, boolean writeAccess) {
		boolean result = false;
		try {
			if(cachedCapabilityContainer == null) cachedCapabilityContainer=readPage(capabilityContainerPage);
			result = true;
		} catch (NxpNfcLibException e) {
			modules.getLogger().log(LogLevel.ERROR, "NTAG", e.getMessage(), e);
		}
		return result;
	}

	/**
	 * Reads page 3 fresh on each call and reports whether byte 0 is 0xE1; a NxpNfcLibException is
	 * logged and gives false.
	 */
	public boolean isT2T() {
		boolean result = false;
		try {

			result = readPage(capabilityContainerPage)[0] == (byte) 0xE1;

		} catch (NxpNfcLibException e) {

			modules.getLogger().log(LogLevel.ERROR, "NTAG", e.getMessage(), e);
		}
		return result;
	}
	
	
	/**
	 * Sends a raw 0xA2 write to page 3 through exchangeApdu, bypassing the range, length, hook and
	 * lock steps of writePage.
	 */
	public void writeOTPBytes(byte[] Data) {
		exchangeApdu(CustomModules.getUtility().append(new byte[] { (byte) 0xA2,
				(byte) 0x03 }, Data));

	}
	
	/**
	 * Sets all of 0x07 in byte 2 of page 2 in one verified write, the same bits blockStaticLocking
	 * sets one at a time, and updates the cache only after success.
	 */
	public void lockTheBlockingOfAllStaticPagesAndCCPage() {
		if (cachedConfigPages == null) {
			cachedConfigPages = readPage(2);
		}
		byte[] locks = Arrays.copyOfRange(cachedConfigPages, 0, cachedConfigPages.length);
		locks[2] |= 0x07;			
		writeConfigPage(2, Arrays.copyOfRange(locks, 0, 4), true);
		cachedConfigPages = locks;
	}
	
	/**
	 * Reads from page 0 and builds 7 bytes. The I2C 2K types take bytes 0 to 3 and 4 to 6; the
	 * others take bytes 0 to 2 and 4 to 7, skipping byte 3.
	 */
	public byte[] getManufacturerUID() {
		byte[] muid=null;
		byte[] allpageData = readPage(0);
		// isNxpCard is set only here, on a tag with a first byte of 0x04. isNXP calls this method
		// to set it.
		if(allpageData[0]==(byte) 0x04){
			isNxpCard=true;
		}
		if(getType() == CardType.NTagI2C2K || getType() == CardType.NTagI2CPlus2K) {
			muid = CustomModules.getUtility().append(Arrays.copyOfRange(allpageData, 0, 4), Arrays.copyOfRange(allpageData, 4, 7));
		}else {
			muid = CustomModules.getUtility().append(Arrays.copyOfRange(allpageData, 0, 3), Arrays.copyOfRange(allpageData, 4, 8));
		}
		return muid;
	}
}
