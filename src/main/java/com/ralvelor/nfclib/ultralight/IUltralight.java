package com.ralvelor.nfclib.ultralight;

import com.ralvelor.nfclib.interfaces.ICard;
import com.ralvelor.nfclib.interfaces.IReader;
import com.ralvelor.nfclib.ndef.INdefOperations;
import com.ralvelor.nfclib.ndef.IType2NdefSupport;

/**
 * The IUltralight interface represents a Mifare Ultralight card
 *
 */
public interface IUltralight extends ICard, INdefOperations, IType2NdefSupport {

	/**
	 * Returns the reader used to communicate with the card.
	 * @return the reader of this card
	 */
	public IReader getReader();

	/**
	 * Reads Ultralight specific details from the card
	 * @return The com.ralvelor.nfclib.ultralight.IUltralight.CardDetails Class object, consisting
	 * card details
	 */
	public CardDetails getCardDetails();

	/**
	 * Reads data from the card, starting at the given page.
	 *
	 * @param pageIndex Index of the page, of which the contents have to be read.
	 * @return the data read from the card
	 */
	public byte[] read(int pageIndex);

	/**
	 * Reads all pages available in the Ultralight card
	 * @return All pages of the card as a byte array
	 */
	public byte[] readAll();

	/**
	 * Writes data onto the card, starting at the given page.
	 *
	 * @param pageNo		Index of the page where write starts (zero base).
	 * @param data			Data to be written onto the card, starting pageNo
	 */
	public void write(int pageNo, byte[] data);

	/**
	 * Card details read from the card
	 */
	public static class CardDetails {
		/**
		 * indicates the Vendor ID of the card
		 */
		public int vendorID                = -1;
		/**
		 * Name of the version of the Ultralight card.
		 * Check IUltralightEV1 interface for other versions of the card
		 */
		public String cardName             = "";
		/**
		 * Card delivery type
		 */
		public String deliveryType         = "";
		/**
		 * Card unique identifier
		 */
		public byte[] uid                  = null;
		/**
		 * The maximum no. of bytes that can be transceived with the card.
		 */
		public int  maxTranscieveLength    = -1;
		/**
		 * The total size in bytes (provided by the manufacturer) of the card.
		 */
		public int totalMemory             = -1;
		/**
		 * Available free memory in the card
		 */
		public int freeMemory              = -1;

		/**
		 * This member is valid only for Ultralight cards.
		 */
		public byte[] atqa = null;

		/**
		 * This member is valid only for Ultralight cards.
		 */
		public short sak = 0;
	}

	/**
	 * This api is used to get the user memory of the ultralight card.
	 *
	 * @return Available free memory in the card
	 */
	public int getUserMemory();


	/**
	 * The NXP specific manufacturer ID
	 */
	public static final byte NXP_MANUFACTURER_ID = 0x04;
	
	/**
	 * This methods makes complete card READONLY. Once the card is made Readonly,
	 * the state of the card cannot be changed again.
	 */
	public void makeCardReadOnly();


	/**
	 * This method can be used to check, if a particular page on the card is locked
	 * permanently by preceding call on the card.
	 * 
	 * @param pageIndex The page number to be queried
	 * @return true, if the page locked, false otherwise
	 */
	public boolean isPageLocked(int pageIndex);
	
	
	/**
	 * The API locks a particular page in the card. 
	 * Please make sure the keys/Password are setup prior to calling lock of any page.
	 * 
	 * @param pageIndex The page number to be locked.
	 */
	public void lockPage(int pageIndex);
	

	/**
	 * Clears all the data written to card. 
	 * 
	 * It overwrites the user data area, not the complete card, so that it will be seen as new card.
	 */
	public void clear();

	/**
	 * Formats the card.
	 *
	 * The disableLockingAndConfiguration() is not called. Hence the card can be locked, as the Lockbits are *NOT* set
	 */
	public void format();

	/**
	 * The API responsible for writing One Time Password into OTP byte area of the card.
	 * @param input  input OTPBytes must be the 4 bytes from the dump obtained     
     *               from the Tool consisting of the bytes from OTP tool for that card.
	 */
	public void writeOneTimePasswordBytes(byte[] input);

	/**
	 * This method can be used to disable both Locking and the Capability Block from 
	 * being locked in a Ultralight Card.<br>
	 * 
	 * Calling this is irreversible - preferable to call the method after complete 
	 * programming of the card.
	 */
	public void disableLockingAndConfiguration();
	
	/**
	 * Locks all blocking of all Static pages as well the CCFile(Page 3)
	 */
	public void lockBlockingOfAllStaticPagesAndCCPage();
	
	/**
	 * This method blocks the page from locking on a particulat block of 4 pages per block.
	 * 
	 * For ex: if the input block is 1, pages 4,5,6,7 cannot be locked.
	 * @param block pass the block number of which, it should not be locked.
	 * 
	 */
	public void blockStaticLocking(int block);

}
