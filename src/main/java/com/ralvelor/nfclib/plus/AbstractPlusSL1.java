/*
 * Drives a card through commands sent with class byte 0x70. isCardPlus probes with 0x70 00 80 00,
 * and activateIso sends E0 80 to start ISO-14443-4 block framing. switchToSL3 reconnects,
 * activates that framing, authenticates with key number 0x9003 and reconnects again. Once
 * activation has run, transceive adds an alternating block header to each frame and drops the
 * first reply byte. Status bytes map to messages in a shared static table.
 */
package com.ralvelor.nfclib.plus;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.PICCException;
import com.ralvelor.nfclib.interfaces.ICrypto;
import com.ralvelor.nfclib.interfaces.ICryptoGram;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.ILogger;

import java.util.Arrays;
import java.util.HashMap;

abstract class AbstractPlusSL1 extends AbstractPlus {

	private byte plusCla = (byte) 0x70;
	/**
	 * Filled by the static block with Byte keys, so lookups pass Byte.valueOf to match the
	 * autoboxed entries.
	 */
	static HashMap statusMessages = new HashMap();
	private static byte nak1Status = (byte) 0x01;
	private static byte nak4Status = (byte) 0x04;
	private static byte nak5Status = (byte) 0x05;
	private static byte ack3Status = (byte) 0x0A;
	static byte ack4Status = (byte) 0x90;

	byte pendingCommand = (byte) 0x7A;

	private static byte authErrorStatus = (byte) 0x06;
	private static byte overflowErrorStatus = (byte) 0x07;
	private static byte macErrorStatus = (byte) 0x08;
	private static byte blockNumberErrorStatus = (byte) 0x09;
	private static byte extensionErrorStatus = (byte) 0x0A;
	private static byte invalidCommandStatus = (byte)0x0B;
	private static byte formatErrorStatus = (byte)0x0C;
	private static byte genericErrorStatus = (byte)0x0F;
	

	static int blockSize = 16;
	byte readCommand = (byte) 0x72;

	private ICryptoGram ecbCrypto2;

	ICryptoGram cbcCrypto2;

	/**
	 * Starts false, so the first framed command uses header 0x02.
	 */
	private boolean blockToggle = false;
	/**
	 * Set by activateIso and never cleared in this class, so every later transceive uses block
	 * framing.
	 */
	private boolean isoActivated = false;
	
	CustomModules modules;
	
	static{
		statusMessages.put((byte)0x00, "Not Acknowledge 0");
		statusMessages.put(nak1Status, "Not Acknowledge 1");
		statusMessages.put(nak4Status, "Not Acknowledge 4");
		statusMessages.put(nak5Status, "Not Acknowledge 5");
		statusMessages.put(ack3Status, "Acknowledge ISO3");
		statusMessages.put(ack4Status, "Acknowledge ISO4");
		statusMessages.put(authErrorStatus, "Authentication Error");
		statusMessages.put(overflowErrorStatus, "Command Overflow Error");
		statusMessages.put(macErrorStatus, "MAC Error");
		statusMessages.put(blockNumberErrorStatus, "Blocknumber Error");
		statusMessages.put(extensionErrorStatus, "Extension Error");
		statusMessages.put(invalidCommandStatus, "Invalid Command Error");
		statusMessages.put(formatErrorStatus, "Format Error");
		statusMessages.put(genericErrorStatus, "Generic Error");
	}

	public AbstractPlusSL1(CustomModules customModules) {
		super(customModules);
		this.modules = customModules;
		this.ecbCrypto2 = this.modules.getCrypto().getAESCrypto(ICrypto.CryptAlgoMode.ECB);
		this.cbcCrypto2 = this.modules.getCrypto().getAESCrypto(ICrypto.CryptAlgoMode.CBC);
	}

	/**
	 * Closes and reopens the reader connection before activation and again after authenticating
	 * with key number 0x9003. A null or empty activation reply throws before any key is used, and
	 * null is passed as the diversification input.
	 */
	public void switchToSL3(IKeyData keyData) {
		modules.getTransceive().getReader().close();
		modules.getTransceive().getReader().connect();

		byte[] resAid = activateIso();
		if (resAid == null || resAid.length == 0) {
			throw new PICCException("Failed to activate ISO-14443-4");
		}
		performAuthentication(keyData, 0x9003, null);
		modules.getTransceive().getReader().close();
		modules.getTransceive().getReader().connect();
	}

	/**
	 * isoActivated is set whatever the reply holds; switchToSL3 checks the result itself.
	 */
	public final byte[] activateIso() {
		byte[] result = null;
		result = modules.getTransceive().apduExchange(new byte[] { (byte) 0xE0, (byte) 0x80 });
		this.isoActivated = true;
		return result;
	}

	/**
	 * Returns true once the 0x70 probe returns more than two bytes. The follow-up 0x78 command is
	 * checked only for status 0x90, and any failure there is logged without changing the result.
	 * An exception from the probe is logged and treated as no reply, which gives false.
	 */
	@Override
	public boolean isCardPlus() {
		boolean value = false;
		byte[] result = null;
		byte[] command = new byte[] { this.plusCla, (byte) 0x00, (byte) 0x80, (byte) 0x00 };
		try {
			result = modules.getTransceive().apduExchange(command);
		} catch (Exception e) {
			modules.getLogger().log(ILogger.LogLevel.DEBUG, "AbstractPlusSL1", e.getMessage(), e);
			result = null;
		}

		if (result != null && result.length > 2) {
			try {
				result = modules.getTransceive().apduExchange(new byte[] { (byte) 0x78 });
				if (result[0] != ack4Status) {
					throw new PICCException("Response : " + statusMessages.get(Byte.valueOf(result[0])));
				}
			} catch (PICCException e) {
				modules.getLogger().log(ILogger.LogLevel.DEBUG, "AbstractPlusSL1", e.getMessage(), e);
			} catch (Exception e) {
				modules.getLogger().log(ILogger.LogLevel.DEBUG, "AbstractPlusSL1", e.getMessage(), e);
			}
			value = true;
		}
		return value;
	}

	/**
	 * After activation, headers 0x02 and 0x03 are prepended in turn: the first call sends 02 +
	 * command, the second 03 + command, the third 02 again. The first byte of each reply is
	 * removed before returning, and before activation frames pass through unchanged.
	 */
	@Override
	byte[] transceive(byte[] command) {
		byte[] rc = null;

		if (this.isoActivated) {
			byte[] data = new byte[1];
			data[0] = (byte) 0x00;
			byte[] hdr;
			if (this.blockToggle) {
				hdr = new byte[] { (byte) 0x03 };
				this.blockToggle = false;
			} else {
				hdr = new byte[] { (byte) 0x02 };
				this.blockToggle = true;
			}
			command = CustomModules.getUtility().append(new byte[][] { hdr, command });

			{
				this.modules.getLogger().log(ILogger.LogLevel.INFO, "AbstractPlusSL1",
						CustomModules.getUtility().dumpBytes(command));
			}

			byte[] logDump = customModules.getTransceive().apduExchange(command);

			{
				this.modules.getLogger().log(ILogger.LogLevel.INFO, "AbstractPlusSL1",
						CustomModules.getUtility().dumpBytes(logDump));
			}
			rc = Arrays.copyOfRange(logDump, 1, logDump.length);
		} else {
			rc = customModules.getTransceive().apduExchange(command);
		}

		return rc;
	}

}
