package com.ralvelor.nfclib.icode;

/**
 * ICODE specific values defined in this interface
 */
public interface IICodeSLIXS extends ICodeSOperations {

	/**
     * Sends the privacy command to the ICODE.
     * 
     * @param password , Password type should be PASSWORD_PRIVACY
     * 
     * @return byte[]
     */
    byte[] enablePrivacy(byte[] password);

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
}
