/*
 * Destroy and privacy commands without any password argument, on top of the L operations.
 */
package com.ralvelor.nfclib.icode;

/**
 * ICODE SLI-L specific commands.
 */
public interface IICodeSLIL extends ICodeLOperations {

	public byte[] destroy();

	public byte[] enablePrivacy();
}
