package com.ralvelor.nfclib.ultralight;

import com.ralvelor.nfclib.interfaces.IOriginalityChecker;

/**
 * This is the IUltralightEV1 interface represents a Mifare Ultralight EV1 card
 *
 */
public interface IUltralightEV1 extends IOriginalityChecker, IUltralight{
		
	/**
	 * Returns the VersionInfo of Mifare Ultralight EV1 card.
	 * 
	 * @return Version Information sent in response to GET_VERSION command.<br>
	 */
	public byte[] getVersion();
	

	/**
	 * This command reads the Signature Information of the tag.<br>
	 * 
	 * @return Signature information.<br>
	 */
	public byte[] readSignature();
	
	/**
	 * This command reads the VCSL information of the tag.<br>
	 * 
	 * @param input 			    Request command buffer containing the command & its parameter.<br>
	 * @param output				compatibility mode information returned by the tag.<br>
	 * @return 						the result byte of the command.
	 */
	public byte readVCSL(byte[] input, byte[] output);

	
	/**
	 * This incurs Authentication using the password provided. 
	 * High level Security API. Do not use, if you do not understand the process.
	 * 
	 * @param password	The password, in bytes, used for authentication.<br>
	 * @return 			PACK returned by the card
	 */
	public byte[] authenticatePwd(byte[] password);
	
		
	/**
	 * Custom check tearing event
	 * 
	 * @param counterIdx 	Counter index
	 * @return 				true if TearingEvent happen,otherwise false
	 */
	public boolean checkTearingEvent(int counterIdx);

	
    /**
	 * This increments the counter at index mCounterIdx by amount.
	 * 
	 * @param mCounterIdx 	index of the counter.<br>
	 * @param amount   		amount, by which the counter to be incremented.<br>
	 */
	public void counterIncrement(int mCounterIdx, int amount);


	/**
	 * This API reads that Counter value located at the index "mCounterIdx" and returns as integer.
	 * 
	 * @param mCounterIdx Index of the counter from which the value is requested.<br>
	 * @return value of the Counter represented as Integer.<br>
	 */
	public int counterRead(int mCounterIdx);
		
	/**
	 * This blocks Writing or Reading ability from the card.
	 * Use only when the related AccessBit in the CFG0 block is set.
	 * 
	 * @param mEnable if True, password protection is enabled.<br> 
	 * 					if False, password protection is disabled<br>
	 * @param bAuthPageNumber	Pass the authentication page number as per AUTH0.<br>
	 */
	public void enablePasswordProtection(boolean mEnable, int bAuthPageNumber);

	/**
	 * This checks, if the block of the page has been locked.
	 *  
	 * @param pageIndex The page to be queried
	 * @return true, if the block is locked, false otherwise
	 */
	public boolean isBlockOfPageLocked(int pageIndex);

	/**
	 * This method can be used to fast read a range of pages.
	 * @param startPage the start page to read
	 * @param endPage the end page for read
	 * @return the complete stream of data starting from startPage until endPage
	 */
	public byte[] fastRead(int startPage, int endPage);


	/**
	 * Programs the password (PWD) on the card.
	 * @param pwd the password bytes
	 */
	public void programPwd(byte[] pwd);

	/**
	 * Programs the password acknowledge (PACK) on the card.
	 * @param pack the PACK bytes
	 */
	public void programPack(byte[] pack);


	/**
	 * This API used to lock the block. Calls locking on a block level.
	 * 
	 * @param pageIndex page whose block is to be locked.
	 */
	public void lockBlockOfPage(int pageIndex);
	
	/**
	 * Locks blocking of all dynamic pages.
	 */
	public void lockBlockingOfAllDynamicPages();
	
	/**
	 * This is used to lock the configuration page. Also refer disableLockingAndConfiguration() in IUltralight, as both cannot be called together
	 */
	public void lockTheConfiguration();
	
}
