package com.ralvelor.nfclib.icode;

/**
 * ICODE specific values defined in this interface
 */
public interface IICodeSLIX2 extends ICodeRandom {

    // Option flags for Inventory operations. (Other than from IICode)
    public static final byte	ENABLE_EAS_MODE				= 0x01;

    /**
     * Shares the value 0x20 with ENABLE_QUIET_MODE, so the two cannot be told apart by value.
     */
    public static final byte	READ_PASSWORD_SIGNATURE		= 0x20;

    /**
     * Equals ENABLE_SKIP_MODE | 0x20, so it overlaps both ENABLE_SKIP_MODE and ENABLE_QUIET_MODE
     * when tested bit by bit.
     */
    public static final byte	ENABLE_PERSISTENT_MODE	    = 0x30;

    public static final byte ENABLE_SKIP_MODE 			= 0x10;
    public static final byte ENABLE_UID_MODE 			= 0x02;
    /**
     * Same value as READ_PASSWORD_SIGNATURE.
     */
    public static final byte ENABLE_QUIET_MODE			=0x20; 
		
    /**
     * Performs the originality check.
     *
     * @return boolean, the boolean output is true if originality check pass,
     *         false if originality check fails
     */
    boolean doOriginalityCheck();


    /**
     * Sets the privacy password on the tag, which enablePrivacy relies on.
     */
    void setPasswordPrivacy(byte[] password);

    void setPasswordSignature(byte[] password);

    /**
     * Sends the privacy command to the ICODE.
     * @param password , Password type should be PASSWORD_PRIVACY
     * @return response data from the card
     */
    byte[] enablePrivacy(byte[] password);

    /**
     * Reads the signature stored on the ICODE.
     * @return response data from the card
     */
    byte[] readSignature();

    /**
     * Sends an inventory read in which each responding tag returns blocksPerTag blocks, filtered
     * by AFI, EAS and mask.
     */
    byte[] inventoryRead(byte flags, byte afi, boolean easOptions, byte easId,
                                byte[] maskValue, byte maskLength, byte blocksPerTag);

    /**
     * Fast variant of inventoryRead; the EAS filter is given as a mask plus the number of
     * significant mask bits.
     */
    byte[] fastInventoryRead (byte flags, byte afi, byte easMask, byte[] easIdMask,
                                     byte easIdMaskLength, byte blockPerCard);

    /**
     * Triggers the EAS alarm response; data is sent after the AFI byte only when the request flags
     * ask for it.
     */
    byte[] easAlarm(byte flags, byte afi, byte[] data);

    /**
     * set and write password
     * @param password
     */
    void setPasswordDestroy(byte[] password);

    /**
     * Sets the read password, which guards read access to protected pages.
     */
    void setPasswordRead(byte[] password);

    void writePasswordRead(byte[] password);

    void setPasswordEASAFI(byte[] password);

    void writePasswordEASAFI(byte[] password);

    void setPasswordWrite(byte[] password);

    void writePasswordWrite(byte[] password);

    /**
     * lock the password
     */
    void lockPasswordEASAFI();

    /**
     * Locking makes the password permanent; it cannot be changed afterwards.
     */
    void lockPasswordWrite();

    void lockPasswordRead();

    void lockPasswordDestroy();

    void lockPasswordPrivacy();

    void writePasswordDestroy(byte[] password);

    void writePasswordPrivacy(byte[] password);

    /**
     * Combines the read and write passwords into one 64-bit password.
     */
    void sixtyFourBitPasswordProtection();

    void protectPage(byte pageNum, byte protectionStatus);

    byte[] lockPageProtectionCondition(byte pageNum);

    /**
     * Block numbers are ints here, while readMultipleBlocks takes bytes.
     */
    byte[] getMultipleBlockProtectionStatus(int firstBlockNum, int numBlocks);

    byte[] readMultipleBlocks(byte flags, byte firstBlockNum, byte numberOfBlocks);

    /**
     * Reads the security status of multiple blocks
     * @return response data from the card
     */
    byte[] getMultipleBlockSecurityStatus(byte flag, int firstBlockNum, int numberOfBlocks);

    /**
     * To increment the counter
     * @param dataToBeAdded value to be added
     */
    void incrementCounter(int dataToBeAdded);

    /**
     * To read out the counter
     * @return counter
     */
    int readCounter();


    /**
     * Enables the AFI Protected Mode
     *
     * @return response data from the card
     * @see #setPasswordEASAFI 
     */

    byte[] passwordProtectAFI();


    /**
     * Destroys the ICODE and its content
     *
     * @see #setPasswordDestroy 
     * @return response data from the card
     */
    byte[] destroy(byte[] password);
    /**
     * Writes the EAS ID (Electronic Article Surveillance)
     * 
     *  @return response data from the card
     */
    byte[] writeEASId(byte[] EASId);
}
