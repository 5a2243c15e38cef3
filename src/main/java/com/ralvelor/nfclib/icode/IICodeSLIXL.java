/*
 * Destroy and enablePrivacy here take an xorPassword array, and AFI password protection is added.
 */
package com.ralvelor.nfclib.icode;

/**
 * ICODE SLIX-L specific commands.
 */
public interface IICodeSLIXL extends ICodeLOperations {

	public byte[] passwordProtectAfi();

	public byte[] destroy(byte[] xorPassword);

	public byte[] enablePrivacy(byte[] xorPassword);
}
