/*
 * Drives a MIFARE Ultralight tag page by page through the transceive object held in CustomModules,
 * sending two-byte read frames (command, page) and six-byte write frames (command, page, four data
 * bytes), with page numbers checked against the range fields the constructor fills. The public
 * read and write methods send an analytics event for the card type and then delegate to readPage
 * and writePage. Lock bytes read from page 2 are cached in lockBytes and shared by the lock
 * queries and the lock writers, and every lock change goes through writeConfig, which writes and
 * then reads back to verify. NDEF support formats the capability container at page 3 and then
 * writes or parses an NDEF TLV in the user pages; writeNDEF must run before writeNdefMessage
 * because it decides needsTerminator.
 */
package com.ralvelor.nfclib.ultralight;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.analytics.AnalyticsTracker;
import com.ralvelor.nfclib.exceptions.InvalidArgumentException;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.ILogger.LogLevel;
import com.ralvelor.nfclib.interfaces.IReader;
import com.ralvelor.nfclib.ndef.INdefMessage;
import com.ralvelor.nfclib.ndef.NdefMessageWrapper;

import java.util.Arrays;

/**
 *  Provides access to MIFARE Ultralight specific card functionality like read, write, set it as read only
 * and lock bits.
 */
public class Ultralight implements IUltralight{	
	static {
		byte[] keyNullBytes = {(byte) 0xC2, (byte) 0xFF};
	}
	/**
	 * Cache of the bytes read from page 2, whose bytes 2 and 3 hold the lock bits. It is filled
	 * lazily by isPageLocked, blockStaticLocking or makeCardReadOnly and replaced after each
	 * successful lock write, so later checks do not read the tag again.
	 */
	byte[] lockBytes = null;
	/**
	 * Alias of lockBytes used only inside isPageLocked.
	 */
	private byte[] currentLockBytes = null;
	CardType cardType = CardType.UnknownCard;
	int totalMemory = 0;
	int userMemory = 0;
	/**
	 * Set by writeNDEF and read by writeNdefMessage. It decides whether the terminator byte 0xFE
	 * follows the NDEF TLV, so it is only meaningful right after writeNDEF has sized the message.
	 */
	private boolean needsTerminator=true;
	/**
	 * Page-range fields are package-visible and describe the memory map that every validity check
	 * and loop in this class uses.
	 */
	int startPage = 0x00;
	int lastReadablePage = 0;
	int firstWritablePage = 0;
	int lastWritablePage = 0;
	int firstUserPage = 0;
	int lastUserPage = 0;
	String deliveryType = "";
	CustomModules customModules;
	
	/**
	 * Package-private constructor that fixes a 16-page layout: pages 0 to 15 readable, 2 to 15
	 * writable, 4 to 15 user pages. That gives 12 user pages of 4 bytes each (48 bytes) out of 16
	 * pages in total (64 bytes).
	 */
	Ultralight(CustomModules customModules_) {
		// Fails fast here, because every method dereferences customModules for logging or
		// transceiving.
		if(customModules_==null)
			throw new NullPointerException("customModules is null!");

		customModules = customModules_;
		
		startPage = 0x00;
		lastReadablePage = 0x0f;
		firstWritablePage = 0x02;
		lastWritablePage = 0x0f;
		firstUserPage = 0x04;
		lastUserPage = 0x0f;
		userMemory = 48;
		totalMemory = 64;
		cardType = CardType.Ultralight;
		deliveryType = "MF0MOA4U1";
	}

	@Override
	public IReader getReader() {
		return customModules.getTransceive().getReader();
	}

	@Override
	/**Reads the first page of the Mifare Ultralight card to confirm its manufactured by NXP.
	 * @return true If manufactured by NXP
	 * 
	 */
	public boolean isNXP() {
		customModules.getLogger().log(LogLevel.DEBUG, "Ultralight", "ISNXP");
		byte[] data = readPage(0x00);
		
		// Compares the first byte of page 0 with the same value that getCardDetails reports as
		// vendorID.
		return data[0] == 0x04;
	}
	
	@Override
	public byte[] getUID() {
		return getReader().getProtocolDetails().uid;
	}

	/**
	 * Read one page in UltraLight Card as specified pageNumber. Page address must
	 * be from 0 to the last readable page.
	 * @param pageNumber
	 *            page to read
	 * @return data read starting at pageNumber
	 */
	final byte[] readPage(int pageNumber) {
		customModules.getLogger().log(LogLevel.DEBUG, "Ultralight", "Read Parameter: PageNumber: "
				+ pageNumber);

		// The range check runs before anything is sent, so an out-of-range page never reaches the
		// tag.
		if (!isValidReadPage(pageNumber))
			throw new IllegalArgumentException("Invalid Page Number");

		// Builds the two-byte read frame of command 0x30 and the page number. The raw response is
		// returned unchanged, and callers such as readRange and readNDEF treat it as covering four
		// consecutive pages.
		byte[] apduCmd = CustomModules.getUtility().append((byte) 0x30, (byte) pageNumber);
		byte[] data = customModules.getTransceive().apduExchange(apduCmd);

		return data;
	}

	/**
	 * Read one page in UltraLight Card as specified pageNumber. Page address must
	 * be from 0 to the last readable page.
	 * 
	 * @param pageNumber
	 *            page to read
	 * @return data read starting at pageNumber
	 */
	@Override
	public byte[] read(int pageNumber) {
		
		customModules.getLogger().log(LogLevel.DEBUG, "Ultralight", "Read Parameter: PageNumber: "
				+ pageNumber);
		
		// Only the Ultralight, Ultralight C and the two EV1 types send an analytics event; any
		// other card type reads without one.
		if(this.cardType == CardType.Ultralight)
		{
			AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*Read tag!@#$%^&*!@#$%^&*Ultralight");
		}
		else if(this.cardType == CardType.UltralightC)
		{
			AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*Read tag!@#$%^&*!@#$%^&*Ultralight C");
		}
		else if((this.cardType == CardType.UltralightEV1_11) || 
				(this.cardType == CardType.UltralightEV1_21))
		{
			AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*Read tag!@#$%^&*!@#$%^&*Ultralight EV1");
		}

		return readPage(pageNumber);
	}

	/**
	 * Write data on UltraLight Card at pageNumber. The page Number has to be
	 * between the first and the last writable page.
	 * @param pageNumber
	 *            page to write
	 * 
	 * @param data 4 byte array of data in pageNumber
	 * 
	 */
	final void writePage(int pageNumber, byte[] data) {
		customModules.getLogger().log(LogLevel.DEBUG, "Ultralight", "Write Parameters: "
				+ "PageNumber: " + pageNumber + "data" + CustomModules.getUtility().dumpBytes(data));

		// The page must be in the writable range (2 to 15 with the constructor's values) and the
		// data exactly four bytes, otherwise IllegalArgumentException is thrown before any
		// transmission.
		if (!isValidWritePage(pageNumber))
			throw new IllegalArgumentException("Invalid Page Number ");
		if (data.length != 4) {
			throw new IllegalArgumentException("Data Length is Wrong");
		}

		// The write frame is 0xA2, the page number and the four data bytes. The response is
		// ignored, so a failed write is not detected here, unlike in writeConfig.
		byte[] apduCmd = CustomModules.getUtility().append((byte) 0xA2, (byte) pageNumber,
				data);
		customModules.getTransceive().apduExchange(apduCmd);

	}

	
	@Override
	public void write(int pageNumber, byte[] data) {
		customModules.getLogger().log(LogLevel.DEBUG, "Ultralight", "Write Parameters: "
				+ "PageNumber: " + pageNumber + "data" + CustomModules.getUtility().dumpBytes(data));

		// Same per-type analytics dispatch as read, then the validated writePage.
		if(this.cardType == CardType.Ultralight)
		{
			AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*Write tag!@#$%^&*!@#$%^&*Ultralight");
		}
		else if(this.cardType == CardType.UltralightC)
		{
			AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*Write tag!@#$%^&*!@#$%^&*Ultralight C");
		}
		else if((this.cardType == CardType.UltralightEV1_11) || 
				(this.cardType == CardType.UltralightEV1_21))
		{
			AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*Write tag!@#$%^&*!@#$%^&*Ultralight EV1");
		}

		writePage(pageNumber, data);
	}

	@Override
	public boolean isPageLocked(int pageNumber) {
		customModules.getLogger().log(LogLevel.DEBUG, "Ultralight", "Is PageLocked Parameter: "
				+ "PageNumber: " + pageNumber);

		// Rejects pages outside the writable range and pages below 2, because the lock bits only
		// cover pages from 2 upward.
		if (!isValidWritePage(pageNumber) || pageNumber < 2) {
			throw new IllegalArgumentException("Invalid Page Number");
		}
		boolean locked = false;
		// Page 2 is read from the tag only on the first call, and later calls trust the cache.
		// Only the first four bytes of the response are kept.
		if(lockBytes == null)
		{
			byte[] apduCmd = CustomModules.getUtility().append((byte)0x30,(byte) 0x02);
			byte[] data = customModules.getTransceive().apduExchange(apduCmd);
			lockBytes = Arrays.copyOfRange(data, 0, 4);
			
		}

		currentLockBytes = lockBytes;

		// Pages 0 to 7 map to bit pageNumber of lock byte 2, and pages 8 to 15 to bit pageNumber-8
		// of lock byte 3. For example, page 10 tests bit 2 of byte 3.
		if (pageNumber<8) {
			locked = ((currentLockBytes[2] & (byte) (1 << pageNumber )) == 0) ? false
					: true;
			return locked;
		} else {
			locked = ((currentLockBytes[3] & (byte) (1 << (pageNumber - 8))) == 0) ? false
					: true;
		}

		return locked;

	}


	/***
     * { @inheritDoc }
     */
	@Override
	public void lockPage(int pageNumber) {
		customModules.getLogger().log(LogLevel.DEBUG, "Ultralight", "LockPage Parameter: "
				+ "PageNUmber: " + pageNumber);

		

		// Same page rules as isPageLocked, so the bit chosen below matches the bit that
		// isPageLocked reads.
		if (!isValidWritePage(pageNumber) || pageNumber < 2) { // readOnly is not possible for lock pages
			throw new IllegalArgumentException("Invalid Page Number");
		}
		// Always reads page 2 fresh instead of using the cache, so bits set on the tag by other
		// means are kept when the new bit is ORed in.
		byte[] apduCmd = CustomModules.getUtility().append((byte) 0x30,(byte) 0x02);
		byte[] data = customModules.getTransceive().apduExchange(apduCmd);
		byte[] lockBytes = Arrays.copyOfRange(data , 0, 4);


		// Example: page 5 ORs 0x20 into byte 2, and page 12 ORs 0x10 into byte 3.
		if (pageNumber <= 7) {
			lockBytes[2] |= (1 << pageNumber);
		} else {
			lockBytes[3] |= (1 << (pageNumber - 8));
		}

		// writeConfig verifies by reading back. The cache is updated only after that succeeds, so
		// a failed verify leaves the old cache in place.
		writeConfig((byte) 0x02, lockBytes);
		this.lockBytes = lockBytes;
		
	}

	/**
	 * Sets the block-locking bit in lock byte 2 that covers the given page address:
	 * page 3 sets bit 0, pages 4 to 9 set bit 1 and pages 10 to 15 set bit 2.
	 *       
	 * @param address The page to be blocked for the static locking
	 * 
	 */
	@Override
	public void blockStaticLocking(int address){
		customModules.getLogger().log(LogLevel.DEBUG, "Ultralight", "blockStaticLocking PARAMETERS: "
				+ "address: " + address);
        byte[] lockBytes;
        byte[] data;

        // Only pages 3 to 15 have a block-locking bit in this layout. Any other address throws
        // UsageException before anything is read or written.
        if( (address > 0x0F) || (address < 0x03)) {
            throw new UsageException("blockStaticLocking " +
                    " is Not possible for the page address greater than 15 or less than 3, use " +
                    "blockDynamicLocking method.");
        }
        
        if(this.lockBytes == null)
        	this.lockBytes = readPage(0x02);
        lockBytes = this.lockBytes;
        
        // Works on a copy so that the cached bytes stay unchanged if writeConfig throws.
        data = Arrays.copyOfRange(lockBytes , 0, lockBytes.length);
          

        if(address == 0x03) {
            data[2] |= (1<<0);
        } else if((address <= 0x09) && (address > 0x03)) {
            data[2] |= (1<<1);
        }else {
            data[2] |= (1<<2);
        }

        // Only the first four bytes are written, but the whole copy becomes the new cache.
        writeConfig((byte) 0x02, Arrays.copyOfRange(data , 0, 4));

        this.lockBytes = data;
        customModules.getLogger().log(LogLevel.DEBUG, "Ultralight", "blockStaticLocking  RESULT" + "SUCCESS");
    }

	@Override
	public byte[] readAll() {
		
		if(this.cardType == CardType.Ultralight)
		{
			AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*Read all!@#$%^&*!@#$%^&*Ultralight");
		}
		else if(this.cardType == CardType.UltralightC)
		{
			AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*Read all!@#$%^&*!@#$%^&*Ultralight C");
		}
		else if((this.cardType == CardType.UltralightEV1_11) || 
				(this.cardType == CardType.UltralightEV1_21))
		{
			AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*Read all!@#$%^&*!@#$%^&*Ultralight EV1");
		}

		
		customModules.getLogger().log(LogLevel.DEBUG, "Ultralight", "READ ALL DATA");
		customModules.getLogger().log(LogLevel.DEBUG, "Ultralight", "Read First Page Number!: " + 0x00);
		customModules.getLogger().log(LogLevel.DEBUG, "Ultralight", "Read Last Page Number!: " + lastReadablePage);

		// Reads from page 0 up to lastReadablePage in four-page steps through read, so each step
		// also sends a read analytics event.
		return readRange(lastReadablePage);
	}

	@Override
	public void clear() {
		customModules.getLogger().log(LogLevel.DEBUG, "Ultralight", "CLEARED MEMORY");
		byte[] data = { 0x00, 0x00, 0x00, 0x00 };
		// Walks pages firstUserPage to lastUserPage and writes four zero bytes to each unlocked
		// page. The first isPageLocked call fills the lock cache, and later iterations reuse it.
		int pageNumber = getFirstUserPage();
		while (true) {
			customModules.getLogger().log(LogLevel.DEBUG, "Ultralight", "Get User Memory Last Page: " + lastUserPage);
			// Locked pages are left unchanged and are not reported, so some user data can remain
			// after a clear.
			if (pageNumber > lastUserPage)
				return;
			// locked pages are skipped
			if (!isPageLocked(pageNumber))
				writePage((byte) pageNumber, data);
			pageNumber++;
		}
	}

	

	@Override
	public void formatT2T() {
		customModules.getLogger().log(LogLevel.DEBUG, "Ultralight", "FORMAT T2T");
		/*
		 * Page 3 (capability container): 0xE1, version 1.0, data area size in
		 * 8 byte units, read/write access.
		 * First user page: empty NDEF TLV followed by the terminator TLV.
		 */
		
		byte[] oneTimePassword = new byte[4];
		oneTimePassword[0] = (byte) 0xE1;
		oneTimePassword[1] = (byte) 0x10;
		// Data area size in 8-byte units. With the constructor's values, (15 + 1 - 4) / 2 = 6,
		// meaning 12 pages times 4 bytes is 48 bytes, and 48 / 8 = 6.
		oneTimePassword[2] = (byte)((lastUserPage + 1 - firstUserPage) / 2);
		oneTimePassword[3] = (byte) 0x00;
		writeOneTimePasswordBytes(oneTimePassword);
		

		// The NDEF TLV has type 0x03 and length 0, followed by the terminator 0xFE and a padding
		// byte, filling exactly one page.
		byte[] emptyEntry = { 0x03, 0x00, (byte) 0xFE, 0x00 };
		writePage(firstUserPage, emptyEntry);

		
	}
	

	@Override
	public void writeOneTimePasswordBytes(byte[] data) {
		// Page 3 takes exactly one four-byte page write, so any other length is rejected before
		// writePage's own check.
		if(data.length!=4) {
			throw new UsageException("Data length should be 4 bytes");
		}
		writePage(0x03, data);
	}

	@Override
	public boolean isT2T() {
		customModules.getLogger().log(LogLevel.DEBUG, "Ultralight", "IS T2T");
		byte[] cCField = readPage(0x03);

		// Requires a response longer than four bytes and the capability container's first byte
		// 0xE1, the value that formatT2T writes.
		return ((cCField != null) && (cCField.length > 4) && (cCField[0] == (byte) 0xE1));
	}

	@Override
	public int getTotalMemory() {
		customModules.getLogger().log(LogLevel.DEBUG, "Ultralight", "Get Total Memory");
		customModules.getLogger().log(LogLevel.DEBUG, "Ultralight", "Total Memory Size: " + totalMemory);
		return totalMemory;
	}

	@Override
	public int getUserMemory() {
		customModules.getLogger().log(LogLevel.DEBUG, "Ultralight", "Get User Memory Of Tag: ");

		return userMemory;
	}

	@Override
	public void writeNDEF(INdefMessage ndefMessage) {
		
		if(this.cardType == CardType.Ultralight)
		{
			AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*NDEF Write!@#$%^&*!@#$%^&*Ultralight");
		}
		else if(this.cardType == CardType.UltralightC)
		{
			AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*NDEF Write!@#$%^&*!@#$%^&*Ultralight C");
		}
		else if((this.cardType == CardType.UltralightEV1_11) || 
				(this.cardType == CardType.UltralightEV1_21))
		{
			AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*NDEF Write!@#$%^&*!@#$%^&*Ultralight EV1");
		}

		
		// The limit is userMemory - 2 because writeNdefMessage adds a two-byte TLV header (0x03
		// and a length byte). With 48 user bytes, a 46-byte message fills memory exactly and gets
		// no terminator, while 45 bytes or fewer also get the 0xFE terminator.
		int len = ndefMessage.toByteArray().length;
		// the terminator TLV is only written when there is room left for it
		switch(getType()){
		case Ultralight:
			if(len > (getUserMemory() - 2)){
				throw new InvalidArgumentException("Ultralight NDEF Size must be less than "+(getUserMemory() - 2)+" Bytes");
			}else if(len == getUserMemory() - 2){
				this.needsTerminator=false;
			}else{
				this.needsTerminator = true;
			}			
			break;
		case UltralightC:
			if(len > (getUserMemory() - 2)){
				throw new InvalidArgumentException("Ultralight C"+" NDEF Size must be less than "+(getUserMemory() - 2)+" Bytes");
			}else if(len == getUserMemory() - 2){
				this.needsTerminator=false;
			}else{
				this.needsTerminator = true;
			}
			break;
		case UltralightEV1_21:
		case UltralightEV1_11:
			if(len > (getUserMemory() - 2)){
				throw new InvalidArgumentException("Ultralight EV1"+" NDEF Size must be less than "+(getUserMemory() - 2)+" Bytes");
			}else if(len == getUserMemory() - 2){
				this.needsTerminator=false;
			}else{
				this.needsTerminator = true;
			}
			break;
		case UltralightNano_40:
		case UltralightNano_48:
			if(len > (getUserMemory() - 2)){
				throw new InvalidArgumentException("Ultralight Nano"+" NDEF Size must be less than "+(getUserMemory() - 2)+" Bytes");
			}else if(len == getUserMemory() - 2){
				this.needsTerminator=false;				
			}else{
				this.needsTerminator = true;
			}
		}
		// Relies on needsTerminator having just been set by the switch above.
		writeNdefMessage(ndefMessage);
		
	}

	@Override
	public INdefMessage readNDEF() {
		

		if(this.cardType == CardType.Ultralight)
		{
			AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*NDEF Read!@#$%^&*!@#$%^&*Ultralight");
		}
		else if(this.cardType == CardType.UltralightC)
		{
			AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*NDEF Read!@#$%^&*!@#$%^&*Ultralight C");
		}
		else if((this.cardType == CardType.UltralightEV1_11) || 
				(this.cardType == CardType.UltralightEV1_21))
		{
			AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*NDEF Read!@#$%^&*!@#$%^&*Ultralight EV1");
		}

		
		int lengthToRead = 0;
		// The TLV header sits at the first user page. Byte 0 must be the NDEF TLV type 0x03. A
		// length byte of 0xFF signals the three-byte length form, with the length taken from bytes
		// 2 and 3.
		byte[] data = readPage(getFirstUserPage());

		if(data[0] == 0x03){
			if(data[1] == (byte)0xFF){//3 byte length format
				lengthToRead = CustomModules.getUtility().bytesToInt(new byte[]{data[3],data[2]});
				customModules.getLogger().log(LogLevel.DEBUG, "Ultralight", "NDEF Message Length to be"
						+ " Read : "+lengthToRead);
			}else{
				lengthToRead = CustomModules.getUtility().bytesToInt(new byte[]{data[1]});
			}
		}else{
			throw new UsageException("No Ndef Message TLV is found , Card is not ndef formateed.");
		}
		// The message starts after the TLV header, which is 4 bytes in the three-byte length form
		// and 2 bytes otherwise.
		int ndefMessageOffset = 0;
		if(lengthToRead>=255){
			ndefMessageOffset = 4;
		}else{
			ndefMessageOffset = 2;
		}
		byte[] response = null;

		// Each readPage covers 16 bytes, so reads advance four pages at a time from the first user
		// page. Example: length 20 plus offset 2 is 22 bytes, which gives one read at page 4 and,
		// for the 6 remaining bytes, one more at page 8. Bytes 2 to 21 are then kept.
		for (int noOfParts = (lengthToRead + ndefMessageOffset) / 16, i = 0; i < noOfParts; i++) {
			response = CustomModules.getUtility().append(response, readPage((i << 2) + getFirstUserPage()));
		}
		int remainingBytes = (lengthToRead + ndefMessageOffset) % 16;
		if (remainingBytes > 0) {
			int noOfParts = (lengthToRead + ndefMessageOffset) / 16;
			response = CustomModules.getUtility().append(response, readPage((noOfParts << 2) + getFirstUserPage()));
		}

		// Trims away the TLV header and any trailing bytes past the message.
		response = Arrays.copyOfRange(response, ndefMessageOffset, lengthToRead + ndefMessageOffset);
		INdefMessage message = new NdefMessageWrapper(response);
		
		return message;
	}

	@Override
	public CardDetails getCardDetails() {
		CardDetails details= new CardDetails();
		details.cardName = this.cardType.getTagName();
		details.vendorID = 0x04;
		// When the reader has no protocol details, the uid, atqa, sak and maximum transceive
		// length keep CardDetails' defaults.
		ProtocolDetails p1 = this.getReader().getProtocolDetails();
		if(p1 != null){
			details.uid = p1.uid;
			details.atqa = p1.atqa;
			details.sak = p1.sak;
			details.maxTranscieveLength = p1.maxTransceiveLength;
		}
		details.deliveryType =getDeliveryType();
		details.totalMemory = getTotalMemory();
		// freeMemory is the fixed user memory size, not the space left after existing content.
		details.freeMemory =getUserMemory();
		return details;
	}

	@Override
	public void format() {
		// Zeroes the unlocked user pages only. It does not write a capability container or an
		// empty NDEF TLV, unlike formatT2T.
		clear();
	}



	private int getFirstUserPage() {
		customModules.getLogger().log(LogLevel.DEBUG, "Ultralight", "Get User Memory First Page: "
				+ firstUserPage);

		return firstUserPage;

	}

	final boolean isValidReadPage(int page) {
		customModules.getLogger().log(LogLevel.DEBUG, "Ultralight", "Is Valid Read Page Parameters: "
				+ "Page Number: " + page);

		// Readable range starts at page 0 and ends at lastReadablePage.
		return CustomModules.getUtility().checkRange(0, lastReadablePage, page);

	}
	
	/**
	 * Checks whether the page address is within the writable range.
	 * @param page The page address for the write operation
	 * @return boolean True is returned if the page address is valid.
	 */
	final boolean isValidWritePage(int page) {
		customModules.getLogger().log(LogLevel.DEBUG, "Ultralight", "Is Valid Write Page Parameters: "
				+ "PageNumber: " + page);

		return CustomModules.getUtility().checkRange(firstWritablePage, lastWritablePage, page);
	}

	
	/**
	 * Same bounds as isValidWritePage, but it throws UsageException listing the writable and user
	 * ranges instead of returning false.
	 */
	private void checkPageAddress(int pageAddress){
		if( (pageAddress < firstWritablePage)||(pageAddress > lastWritablePage) ) {
			String errorMessage = String.format("Page address is not valid , Valid page address is from %d to %d and"  +
					                       "User page address is from %d to %d",firstWritablePage,lastWritablePage,firstUserPage,lastUserPage );
            throw new UsageException(errorMessage);
        }
	}

	
	final void writeConfig(int address, byte[] data){
		customModules.getLogger().log(LogLevel.DEBUG, "Ultralight", "write PARAMETERS: "
				+ "address: " + address + "data: " + CustomModules.getUtility().dumpBytes(data));

		// writeConfig is used for the lock page 2, which lies inside the writable range but before
		// the first user page.
		checkPageAddress( address );
       
        if(data.length != 4) {
            throw new InvalidArgumentException("Data length Should be 4 bytes");
        }

        customModules.getLogger().log(LogLevel.DEBUG, "Ultralight", "configWrite: Data to be transcived: "
				+ CustomModules.getUtility().dumpBytes(data));

        byte[] apduCmd = CustomModules.getUtility().append((byte)0xA2, (byte) address, data);
        customModules.getTransceive().apduExchange(apduCmd);

        // Reads the page back and compares its first four bytes with what was sent. A mismatch,
        // for example when the tag ignored the write, throws NxpNfcLibException.
        apduCmd = CustomModules.getUtility().append((byte) 0x30, (byte) address);
        byte[] response = customModules.getTransceive().apduExchange(apduCmd);
        byte[] verifyData = Arrays.copyOfRange(response , 0, 4);
        
        customModules.getLogger().log(LogLevel.DEBUG, "Ultralight", "configWrite: Data to be readAgain: "
				+ CustomModules.getUtility().dumpBytes(verifyData));
        
        if( !Arrays.equals(data, verifyData) ) {
            throw new NxpNfcLibException("Writing the configuration is failed...");
        }
        customModules.getLogger().log(LogLevel.DEBUG, "Ultralight", "write RESULT: " + "SUCCESS ");
    }

	
	
	private byte[] readRange(int endPageNumber) {
		customModules.getLogger().log(LogLevel.DEBUG, "Ultralight", "Read PARAMETERS: "
				+ "startPage: " + 0 + "endPage: " + endPageNumber);

		byte[] data = null;
		// With endPageNumber 15, 15 / 4 = 3 reads cover pages 0, 4 and 8, and the remainder 3 adds
		// a read at page 12, for four reads of 16 bytes in total.
		int read16Bytes = endPageNumber / 4;
		for (int i = 0; i < read16Bytes; i++) {
			data = CustomModules.getUtility().append(data, read((i << 2) + 0));
		}
		int remainingBytes = endPageNumber % 4;
		if (remainingBytes > 0) {
			data = CustomModules.getUtility().append(data, read((read16Bytes << 2) + 0));
		}
		customModules.getLogger().log(LogLevel.DEBUG, "Ultralight", "read RESULT: " + "data"
				+ CustomModules.getUtility().dumpBytes(data));

		return data;
	}

	
	private void writeNdefMessage(INdefMessage ndefMessage){

		customModules.getLogger().log(LogLevel.DEBUG, "Ultralight", "WriteNDEF PARAMETER: "
				+ "NdefMessage msg: " + ndefMessage);

		// The capability container must already be present, normally written by formatT2T, before
		// any NDEF data is written.
		if (!isT2T()) {
			throw new UsageException("Card in not NDEF formatted.");
		}
		byte[] dataToWrite;
		// NDEF message TLV, optionally followed by the terminator TLV
		if (this.needsTerminator) {
			
			// Only the one-byte TLV length form is written here. writeNDEF's size check keeps the
			// message within the user area.
			dataToWrite = CustomModules.getUtility().append(new byte[] {
					0x03, (byte) ndefMessage.toByteArray().length },
					ndefMessage.toByteArray(), new byte[] { (byte) 0xFE });
		} else {
			dataToWrite = CustomModules.getUtility().append(new byte[] {
					0x03, (byte) ndefMessage.toByteArray().length }, ndefMessage.toByteArray());
		}

		// Pads with zeros up to a multiple of 4. For example, a 13-byte TLV gets (4 - 1) % 4 = 3
		// zero bytes and becomes 16 bytes; an 8-byte TLV gets 0.
		dataToWrite = CustomModules.getUtility().append(dataToWrite,
				new byte[(4 - (dataToWrite.length % 4)) % 4]);

		/*
		 * check for space of card.
		 */
		byte[] data = readPage(0x03);
		// Capability container byte 2 times 8 is the data area size in bytes, for example 6 << 3 =
		// 48, and the padded TLV must fit in it.
		if (data[2] << 3 < dataToWrite.length) {
			throw new UsageException("Total Data write length issue!");
		}
		/*
		 * write the data starting at the page after the capability container.
		 */
		if (dataToWrite.length % 4 == 0) {
			for (int noOfParts = dataToWrite.length / 4, i = 0; i < noOfParts; i++) {
				// Writes start at page 4, right after the capability container at page 3. For
				// example, 16 bytes go to pages 4 to 7.
				writePage(i + 3 + 1,
						Arrays.copyOfRange(dataToWrite, (i << 2), ((i + 1) << 2)));
			}
		} else if (dataToWrite.length % 4 != 0) {
			
			for (int noOfParts = (dataToWrite.length / 4) + 1, i = 0; i < noOfParts; i++) {
				writePage(i + 3 + 1,
						Arrays.copyOfRange(dataToWrite, (i << 2), ((i + 1) << 2)));
			}
		}
	}
	

	@Override
	public void lockBlockingOfAllStaticPagesAndCCPage() {
		
		// Sets bits 0 to 2 of lock byte 2, the same bits blockStaticLocking sets one at a time. It
		// reads page 2 fresh and does not update the cached lockBytes.
		byte[] data = readPage(0x02);
        byte[] lockBytes = Arrays.copyOfRange(data , 0, data.length);
        lockBytes[2] |= (1 << 0) | (1 << 1) | (1 << 2);
        writeConfig((byte) 0x02, Arrays.copyOfRange(lockBytes , 0, 4));
	}

	@Override
	public void makeCardReadOnly() {

		customModules.getLogger().log(LogLevel.DEBUG, "Ultralight", "Making Card Read Only :");
        byte[] data;
        if(lockBytes  == null)
        	lockBytes = readPage(0x02);
        
        data = Arrays.copyOfRange(lockBytes , 0, lockBytes.length);
        
        // By the layout isPageLocked reads, 0xF8 sets the bits for pages 3 to 7 in byte 2 and 0xFF
        // sets the bits for pages 8 to 15 in byte 3. Bits 0 to 2 of byte 2 keep their current
        // values.
        data[2] |= 0xF8;
        data[3] |= 0xFF;
        writeConfig((byte) 0x02, Arrays.copyOfRange(data , 0, 4));
        // The cache is updated only after writeConfig has verified the write.
        lockBytes = data;
        
        customModules.getLogger().log(LogLevel.DEBUG, "Ultralight","makeCardReadOnly RESULT" + "SUCCESS");
    
		
	}

	@Override
	public void disableLockingAndConfiguration() {
		
		// For this card the call only sets the block-locking bits, through
		// lockBlockingOfAllStaticPagesAndCCPage.
		lockBlockingOfAllStaticPagesAndCCPage();
	}

	@Override
	public String getDeliveryType(){
		
		return deliveryType;
	}
	
	@Override
	public CardType getType() {
		
		return cardType;
	}
	@Override
	public byte [] getManufacturerUID(){
		customModules.getLogger().log(LogLevel.DEBUG, "Ultralight", "get ManufacturerUID");
		byte [] data =readPage(0x00);
		// With a response longer than 8 bytes, it returns 7 bytes: bytes 0 to 2 and 4 to 7 of page
		// 0, leaving out byte 3. A shorter response is logged and returned unchanged.
		if((data != null) && (data.length > 8)){
			data = CustomModules.getUtility().append(Arrays.copyOfRange(data, 0, 3), Arrays.copyOfRange(data, 4, 8));
		} else {
			customModules.getLogger().log(LogLevel.DEBUG, "Ultralight", "NXPMANUFACTID RESULT: "+CustomModules.getUtility().dumpBytes(data));
		}
		
		return data;
	}
}
