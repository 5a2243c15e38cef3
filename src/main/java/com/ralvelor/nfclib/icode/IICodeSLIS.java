package com.ralvelor.nfclib.icode;

/**
 * Extends ICodeSOperations with commands that take no password argument.
 */
public interface IICodeSLIS extends ICodeSOperations {

	/**
	Reads the EPC (UID) and page protection status byte of the EAS item
	@param RFFlags the RF specific flags
	@return byte array consisting of page protection status and EPC
	 */
	public byte[] readEPC(byte RFFlags);

	/**
	Deletes EAS ID and EAS/AFI protection.
	@return EAS ID protection status
	 */
	public byte[] destroy();

	/**
	Enables the privacy flag of a EAS
	@return protection status
	 */
	public byte[] enablePrivacy();

}
