/*
 * Adds the EV1 layer over AbstractPlus: a secure-messaging mode, chosen by the first option byte
 * at first authentication, switches session key derivation and the command and response IVs to
 * CMAC- and ECB-based forms; otherwise the superclass handles them. Commands go through
 * transceive, which sends native frames unchanged or wraps them as ISO APDUs with class 0x90 and
 * turns the 0x91xx status word back into a leading native status byte. An authenticated flag is
 * set after authenticateFirst succeeds and cleared by resetAuth. It decides whether getVersion and
 * readSignature append a truncated CMAC and whether decryptChain drops a trailing MAC.
 * getTotalMemory reads the storage size from the version data.
 */
package com.ralvelor.nfclib.plus;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.TotalMemSize;
import com.ralvelor.nfclib.exceptions.PICCException;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.ILogger;
import com.ralvelor.nfclib.interfaces.IUtility;

import java.util.Arrays;

abstract class AbstractPlusEV1 extends AbstractPlus {

	/**
	 * Immutable pair of bytes compared by value. The hash puts first in the high bits and second,
	 * masked to 0..255, in the low eight, so (0x01, 0x02) hashes to 0x0102.
	 */
	static final class BytePair {
		private final byte first;
		private final byte second;

		@Override
		public final boolean equals(Object o) {
			boolean areEqual = false;
			if (o != null) {
				BytePair b = (BytePair) o;
				if (this.first == b.first && this.second == b.second) {
					areEqual = true;
				}
			}
			return areEqual;
		}

		@Override
		public final int hashCode() {
			return this.first << 8 | this.second & 0xFF;
		}

		public BytePair(byte first, byte second) {
			this.first = first;
			this.second = second;
		}
	}

	/**
	 * Set only after the superclass authentication returns without throwing. It controls both CMAC
	 * appending on commands and MAC stripping in decryptChain.
	 */
	private boolean authenticated = false;

	private String logTag = "AbstractPlusEV1";
	private IPlus.CommandSet commandSet = IPlus.CommandSet.Native;
	/**
	 * Holds the mode chosen by the latest authenticateFirst call and is read by buildIv,
	 * buildMetaIv and deriveSessionKeys.
	 */
	private boolean secureMessaging = false;
	private PlusIsoAuthenticator isoHelper = null;

	AbstractPlusEV1(CustomModules customModules) {
		super(customModules);
		isoHelper = new PlusIsoAuthenticator(this.customModules);
	}
	
	/**
	 * A null options array is treated as empty, so secure messaging is on only when the first
	 * option byte is 0x01. The flag is set before the superclass call so the overrides below
	 * already see the new mode if the superclass calls them. If the superclass throws,
	 * authenticated keeps its previous value.
	 */
	@Override
	public void authenticateFirst(int key, IKeyData keyData, byte[] options) {
		if (options == null) {
			options = new byte[0];
		}
		if (options.length > 0 && options[0] == (byte) 0x01) {
			secureMessaging = true;
		} else {
			secureMessaging = false;
		}
		super.authenticateFirst(key, keyData, options);
		this.authenticated = true;
	}
	
	@Override
	public void resetAuth() {
		super.resetAuth();
		this.authenticated = false;
	}

	/**
	 * With secure messaging, the response IV is the ECB encryption, under sessionKey with a zero
	 * IV, of 0x5A 0xA5, the transaction id, sessionHalf2, sessionHalf1 and six zero bytes. buildIv
	 * uses the mirrored prefix 0xA5 0x5A and the halves in the opposite order, so command and
	 * response IVs differ.
	 */
	@Override
	final byte[] buildMetaIv(byte[] sessionHalf1, byte[] sessionHalf2) {
		byte[] responseIV = null;
		if (secureMessaging) {
			byte[] buffer = CustomModules.getUtility().append(new byte[][] { new byte[] { (byte) 0x5A, (byte) 0xA5 },
					transactionId, sessionHalf2, sessionHalf1, new byte[] { 0, 0, 0, 0, 0, 0 } });

			customModules.getLogger().log(ILogger.LogLevel.DEBUG, logTag, "EV1 secure messaging enabled");
			byte[] ivNone = new byte[16];
			responseIV = ecbCrypto.encrypt(sessionKey, ivNone, buffer);
		} else {
			customModules.getLogger().log(ILogger.LogLevel.DEBUG, logTag, "Response IV :EV1 secure messaging not enabled");
			responseIV = super.buildMetaIv(sessionHalf1, sessionHalf2);
		}
		return responseIV;
	}

	@Override
	final byte[] buildIv(byte[] sessionHalf1, byte[] sessionHalf2) {
		byte[] commandIV = null;
		if (secureMessaging) {

			customModules.getLogger().log(ILogger.LogLevel.DEBUG, logTag, "EV1 secure messaging enabled");
			byte[] buffer = CustomModules.getUtility().append(new byte[][] { new byte[] { (byte) 0xA5, (byte) 0x5A },
					transactionId, sessionHalf1, sessionHalf2, new byte[] { 0, 0, 0, 0, 0, 0 } });
			byte[] ivNone = new byte[16];
			commandIV = ecbCrypto.encrypt(sessionKey, ivNone, buffer);
		} else {
			customModules.getLogger().log(ILogger.LogLevel.DEBUG, logTag, "CommandIV:EV1 secure messaging not enabled");
			commandIV = super.buildIv(sessionHalf1, sessionHalf2);
		}
		return commandIV;
	}

	/**
	 * Sends 0x60 and then two 0xAF continuation frames, joining the three payloads after
	 * decryptChain strips each status byte. When authenticated, the first frame carries a
	 * truncated CMAC under macKey over the command byte, readCounter as two bytes and the
	 * transaction id.
	 */
	public byte[] getVersion() {
		// send CMAC if authenticated
		byte[] command = new byte[] { (byte) 0x60 };
		if (authenticated) {
			byte[] macInput = CustomModules.getUtility().append(
					new byte[][] { command, 
							CustomModules.getUtility().intToBytes(readCounter, 2), 
							transactionId });
			byte[] cmac = ecbCrypto.getCMAC(macKey, macInput);
			customModules.getLogger().log(ILogger.LogLevel.ERROR, logTag, "CMAC:" + CustomModules.getUtility().dumpBytes(cmac));
			cmac = truncateMac(cmac);
			command = CustomModules.getUtility().append(new byte[][] { command, cmac });
		}
		byte[] rc = decryptChain(transceive(command));
		rc = CustomModules.getUtility().append(new byte[][] { rc, decryptChain(transceive(new byte[] { (byte) 0xAF })) });
		return CustomModules.getUtility().append(new byte[][] { rc, decryptChain(transceive(new byte[] { (byte) 0xAF })) });
	}

	/**
	 * Strips the status byte from a response; a final (non-chained) response
	 * also loses its trailing 8-byte MAC when authenticated. Any other status throws.
	 */
	private byte[] decryptChain(byte[] response) {
		byte[] rc = null;

		if (response[0] == (byte) 0xAF) {
			// get everything except status byte
			rc = Arrays.copyOfRange(response, 1, response.length);
		} else if (response[0] == PlusResponseCodes.successCode) {
			// Remove the status byte and the CMAC, which only an authenticated session gets
			rc = Arrays.copyOfRange(response, 1, response.length - (authenticated ? 8 : 0));
		} else {
			throw new PICCException("Response : " + PlusResponseCodes.ackMessages.get(response[0]));
		}
		return rc;
	}

	/**
	 * With secure messaging, the session vector is built from aBuf bytes 0..1, the XOR of aBuf
	 * 2..7 with bBuf 0..5, bBuf 6..15 and aBuf 8..15. That is 26 bytes (2+6+10+8), and a six-byte
	 * constant prefix makes each input 32 bytes. Each buffer is expected to hold at least 16
	 * bytes.
	 */
	@Override
	final void deriveSessionKeys(byte[] aBuf, byte[] bBuf) {
		if (secureMessaging) {
			customModules.getLogger().log(ILogger.LogLevel.ERROR, logTag, "using secure messaging");
			IUtility utility = CustomModules.getUtility();

			customModules.getLogger().log(ILogger.LogLevel.DEBUG, logTag, "rndA1 " + utility.dumpBytes(aBuf));
			customModules.getLogger().log(ILogger.LogLevel.DEBUG, logTag, "rndB1 " + utility.dumpBytes(bBuf));
			byte[] sessVector = utility.append(new byte[][] { 
					new byte[] { aBuf[0], aBuf[1] },
					utility.xor(Arrays.copyOfRange(aBuf, 2, 8), Arrays.copyOfRange(bBuf, 0, 6)),
					Arrays.copyOfRange(bBuf, 6, 16), 
					Arrays.copyOfRange(aBuf, 8, 16) });

			byte[] sv1Input = utility.append(new byte[][] { { (byte) 0xA5, (byte) 0x5A, 0x00, 0x01, 0x00, (byte) 0x80 }, sessVector });
			byte[] sv2Input = utility.append(new byte[][] { { (byte) 0x5A, (byte) 0xA5, 0x00, 0x01, 0x00, (byte) 0x80 }, sessVector });

			customModules.getLogger().log(ILogger.LogLevel.DEBUG, logTag, "" + utility.dumpBytes(sv2Input));
			customModules.getLogger().log(ILogger.LogLevel.DEBUG, logTag, "" + utility.dumpBytes(sv1Input));
			customModules.getLogger().log(ILogger.LogLevel.DEBUG, logTag, "length of SV1" + String.valueOf(sv1Input.length));

			// The old key is kept because sessionKey is overwritten on the next line, and macKey
			// must still be derived from the original key.
			IKeyData tempKey = sessionKey;
			sessionKey = ecbCrypto.getKeyInfo(ecbCrypto.getCMAC(tempKey, sv1Input));
			macKey = ecbCrypto.getKeyInfo(ecbCrypto.getCMAC(tempKey, sv2Input));
		} else {
			customModules.getLogger().log(ILogger.LogLevel.ERROR, logTag, "not using secure messaging");
			super.deriveSessionKeys(aBuf, bBuf);
		}
	}

	/**
	 * Native mode sends the frame as is. In ISO mode the first byte becomes the instruction of an
	 * APDU with class 0x90 and P1 and P2 set to zero; any remaining bytes follow a one-byte
	 * length, and a zero Le byte ends it. For example, {0x60} becomes 90 60 00 00 00, and {0x3C,
	 * 0x00} becomes 90 3C 00 00 01 00 00.
	 */
	@Override
	byte[] transceive(byte[] command) {
		byte[] response;
		byte CLA = (byte) 0x90;
		if (this.commandSet != IPlus.CommandSet.ISO) {
			// Native mode transceive
			response = customModules.getTransceive().apduExchange(command);
		} else {
			// ISO Mode transceive
			byte[] isoAPDU = new byte[] { CLA, command[0], (byte) 0x00, (byte) 0x00 };
			byte[] isoResponse;

			if (command.length > 1) {
				isoAPDU = CustomModules.getUtility().append(new byte[][] { isoAPDU,
						new byte[] { (byte) (command.length - 1) },
						Arrays.copyOfRange(command, 1, command.length),
						new byte[] { 0 } });

			} else {
				isoAPDU = CustomModules.getUtility().append(new byte[][] { isoAPDU, new byte[] { 0 } });
			}
			isoResponse = customModules.getTransceive().apduExchange(isoAPDU);
			byte[] protocolStatus = Arrays.copyOfRange(isoResponse, isoResponse.length - 2, isoResponse.length);

			customModules.getLogger().log(ILogger.LogLevel.DEBUG, logTag, CustomModules.getUtility().dumpBytes(protocolStatus));

			// convert the iso response into a native response
			if (!(protocolStatus[0] == (byte) 0x91
					&& (protocolStatus[1] == (byte) 0x90 || protocolStatus[1] == (byte) 0xAF))) {
				response = new byte[1];
				response[0] = protocolStatus[1];
			} else {
				response = CustomModules.getUtility().append(new byte[][] { new byte[] { protocolStatus[1] },
						Arrays.copyOfRange(isoResponse, 0, isoResponse.length - 2) });
			}
		}
		return response;
	}

	/*
	 * ISO and auth related commands
	 */
	public void setCommandSet(IPlus.CommandSet commandSet) {
		this.commandSet = commandSet;
	}

	/**
	 * ISO select and external authentication are delegated to the helper built in the constructor.
	 */
	public void isoSelect(byte[] AID) {
		isoHelper.isoSelect(AID);
	}

	public void isoExternalAuthenticate(IKeyData keyData) {
		isoHelper.isoExternalAuthenticate(keyData);
	}

	@Override
	public CardType getType() {
		return CardType.PlusEV1SL3;
	}

	/**
	 * Authenticates against key number 0x8000 with an empty diversification input. It returns true
	 * whenever performAuthentication returns without throwing.
	 */
	@Override
	public boolean doOriginalityCheck() {
		byte[] divInput = new byte[0];

		IKeyData keyData = cbcCrypto.getKeyInfo(CustomModules.getUtility().stringToBytes(""));
		performAuthentication(keyData, 0x8000, divInput);

		customModules.getLogger().log(ILogger.LogLevel.DEBUG, logTag,
				"originalityCheck  ->  firstAuth : " + true + " divInput : "
				+ CustomModules.getUtility().byteToHexString(null) + "" + CustomModules.getUtility().byteToHexString(divInput));
		return true;
	}

	/**
	 * Reads the signature through readSignature and verifies it over tagID with a fixed secp224
	 * public key held as a hex string. A failed check returns false, while a card error from
	 * readSignature propagates as PICCException.
	 */
	public final boolean doAsymmetricOriginalityCheck(byte[] tagID) {

		customModules.getLogger().log(ILogger.LogLevel.DEBUG, logTag, "doOriginalityCheck...");
		boolean verified = false;
		String resString = "Signature can't verified";

		byte[] signature = readSignature();
		customModules.getLogger().log(ILogger.LogLevel.ERROR, logTag, CustomModules.getUtility().dumpBytes(signature));

		String eSEKey = "044409ADC42F91A8394066BA83D872FB1D16803734E911170412DDF8BAD1A4DADFD0416291AFE1C748253925DA39A5F39A1C557FFACD34C62E";
		if ((customModules.getCrypto().getECDSASecp224CryptoGram().verifySignature(eSEKey, signature, tagID))) {
			resString = "signature verified with NXP Public key";
			verified = true;

		}

		customModules.getLogger().log(ILogger.LogLevel.DEBUG, logTag, "doOriginalityCheck RESULT: verified" + resString);

		return verified;
	}

	/**
	 * Sends 0x3C with argument 0x00, adding the same truncated CMAC as getVersion when
	 * authenticated. On success it returns everything after the status byte; no trailing MAC is
	 * removed here.
	 */
	public final byte[] readSignature() {

		byte[] signature = null;
		byte[] command = new byte[] { (byte) 0x3C, (byte) 0x00 };
		byte[] rc;

		if (authenticated) { // append CMAC if authenticated
			byte[] macInput = CustomModules.getUtility().append(
					new byte[][] { command,
						CustomModules.getUtility().intToBytes(readCounter, 2),
						transactionId });
			byte[] cmac = ecbCrypto.getCMAC(macKey, macInput);
			customModules.getLogger().log(ILogger.LogLevel.ERROR, logTag, "CMAC:" + CustomModules.getUtility().dumpBytes(cmac));
			cmac = truncateMac(cmac);
			command = CustomModules.getUtility().append(new byte[][] { command, cmac });

		}
		rc = transceive(command);

		if (rc[0] != PlusResponseCodes.successCode) {
			throw new PICCException("Response : " + PlusResponseCodes.ackMessages.get(rc[0]));
		} else {
			customModules.getLogger().log(ILogger.LogLevel.DEBUG, logTag,
					"resetAuth : " + CustomModules.getUtility().byteToHexString(rc));

		}

		signature = Arrays.copyOfRange(rc, 1, rc.length);

		return signature;
	}

	/**
	 * Byte 5 of the joined version data selects the size: 0x10, 0x12, 0x16, 0x18 and 0x1A map to
	 * TwoFiftySix, FiveTwelveByte, TwoK, FourK and EightK. A reply of five bytes or fewer, or an
	 * unlisted code, leaves memorySize as it was.
	 */
	@Override
	public int getTotalMemory() {
		byte[] version = getVersion();

		if (version.length > 5) {
			switch (version[5]) {
			case (byte) 0x10:
				memorySize = TotalMemSize.TwoFiftySix;
				break;

			case (byte) 0x12:
				memorySize = TotalMemSize.FiveTwelveByte;
				break;

			case (byte) 0x16:
				memorySize = TotalMemSize.TwoK;
				break;

			case (byte) 0x18:
				memorySize = TotalMemSize.FourK;
				break;

			case (byte) 0x1A:
				memorySize = TotalMemSize.EightK;
				break;

			default:
				break;
			}
		}
		return memorySize.getMemorySizeInBytes();
	}
}
