package com.ralvelor.nfclib.plus;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.PICCException;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.ICrypto;
import com.ralvelor.nfclib.interfaces.ICryptoGram;
import com.ralvelor.nfclib.interfaces.IKeyData;

import java.util.Arrays;

final class PlusIsoAuthenticator {

	private CustomModules customModules = null;
	private byte[] selectResponse = null;
	private ICryptoGram cryptoGram = null;

	PlusIsoAuthenticator(CustomModules customModules) {
		this.customModules = customModules;
		// ECB mode is used here only to derive a CMAC over the select response.
		cryptoGram = customModules.getCrypto().getAESCrypto(ICrypto.CryptAlgoMode.ECB);
	}
	/**
	 * Method used to select one application ID.
	 * @param dfId dedicated file identifier for the application that should be selected
	 *
	 */
	public final void isoSelect(byte[] dfId) {
		// ISO SELECT by name (CLA 00, INS A4, P1 04, P2 00); Lc is the AID length cast to a byte,
		// so an AID over 255 bytes gives a wrong Lc.
		byte[] initSelectCmdHdr = { 0x00, (byte) 0xA4, 0x04, 0x00, (byte)dfId.length };
		byte[] initSelectCmd = { 0x00 };
		byte[] cmd = CustomModules.getUtility().append(new byte[][] { initSelectCmdHdr, dfId, initSelectCmd });
		byte[] response = customModules.getTransceive().apduExchange(cmd);
		// A reply starting with 0x6F (an FCI template) is taken as success; bytes 4 to 35, 32 in
		// all, are kept as the input for authentication. The reply must hold at least 4 bytes, or
		// copyOfRange throws.
		if (response[0] == 0x6F) {
			selectResponse = Arrays.copyOfRange(response, 4, 36);
		} else {
			throw new PICCException("Response : " + PlusResponseCodes.ackMessages.get(response[0]) + response[0]); 
		}
	}
	
	/**
	 * Method used to authenticate the Picc in ISO mode.
	 * 
	 * @param cardKey IKeyData for the AES-128 key
	 *
	 */
	public final void isoExternalAuthenticate(IKeyData cardKey) {

		// isoSelect must succeed first; its stored response is the data that gets MACed.
		if (selectResponse == null) {
			throw new UsageException("Please call ISOSelect first");
		}

		byte[] cmac = cryptoGram.getCMAC(cardKey, selectResponse);
		// Only the first 8 bytes of the CMAC are sent, matching the Lc of 0x08 in the EXTERNAL
		// AUTHENTICATE header.
		byte[] authCmd = Arrays.copyOfRange(cmac, 0, 8);
		byte[] cmd = CustomModules.getUtility().append(new byte[][] {{0x00,(byte)0x82,0x00,0x00,0x08}, authCmd });
		byte[] response = customModules.getTransceive().apduExchange(cmd);

		// cross check the response.
		if (response[0] != (byte) 0x90) {
			// The message looks up the second-to-last byte, while success is judged on the first
			// byte only.
			throw new PICCException("Response : " + PlusResponseCodes.ackMessages.get(response[response.length - 2]));
		}
	}
}
