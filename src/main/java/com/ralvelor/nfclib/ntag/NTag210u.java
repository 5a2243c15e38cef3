/*
 * Drives an NTAG 210u tag on top of the shared NTAG203x behaviour: the constructor fixes its
 * memory layout and name, and every tag command is a raw frame passed to exchangeApdu. The
 * originality check reads the tag's signature (READ_SIG) and UID and passes them to the library's
 * ECDSA verifier together with a 33-byte public key given as hex. The no-argument form first
 * rebuilds that key from a packed table. The signature is written with 0xA9 and locked with 0xAC.
 * makeCardReadOnly sets the lock bits in page 2, reading that page once and keeping it in
 * cachedCCPage.
 */
package com.ralvelor.nfclib.ntag;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.exceptions.InvalidArgumentException;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.interfaces.ILogger;

import java.util.Arrays;

public class NTag210u extends NTag203x implements INTag210u {

	// GET_VERSION answers of NTAG 210u: NT2L1001 (17 pF) and NT2H1001 (50 pF). The datasheet gives
	// two values, so C and D repeat A and B.
	private static final byte[] signatureSetA = {
		0x00, 0x04, 0x04, 0x01, 0x02, 0x00, 0x0B, 0x03 };
	private static final byte[] signatureSetB = {
		0x00, 0x04, 0x04, 0x02, 0x02, 0x00, 0x0B, 0x03 };
	private static final byte[] signatureSetC = {
		0x00, 0x04, 0x04, 0x01, 0x02, 0x00, 0x0B, 0x03 };
	private static final byte[] signatureSetD = {
		0x00, 0x04, 0x04, 0x02, 0x02, 0x00, 0x0B, 0x03 };
	/**
	 * Packed source of the default originality key, read only by the no-argument
	 * doOriginalityCheck: byte 5 is the seed, and the per-character deltas start at index
	 * seed*4+4.
	 */
	private static final byte[] originalityKeyBytes = {
  };
	/**
	 * Public key size in bytes: the byte[] overload compares it with the array length and the
	 * String overload with half the hex length, so a 66- or 67-character string passes.
	 */
	private static int keyLength = 33;
	private int byteOffset = 0;
	private int pageOffset = 2;


    /**
     * Instantiates a new NTag210u.
     */
	NTag210u(CustomModules module) {
		super(module);
		// Layout: 128 bytes in total and 48 for NDEF, user pages 4 to 15, and pages up to 31
		// addressable; getCardDetails reports the first two values.
		this.pageSizeBytes = 128;
		this.maxNdefLength = 48;
		this.unusedIntA = 32;
		this.unusedIntB = 12;
		this.firstUserPage = 4;
		this.lastUserPage = 15;
		this.lastValidPage = 31;
		this.cardType = CardType.NTag210u;
		// Holds the delivery-type string that getCardDetails reports.
		lastErrorText = "NT2[L/H]1001G0DU[F/D]";
	}

	static byte[] getSignatureSetA() {
		return signatureSetA;
	}

	static byte[] getSignatureSetB() {
		return signatureSetB;
	}

	static byte[] getSignatureSetC() {
		return signatureSetC;
	}

	static byte[] getSignatureSetD() {
		return signatureSetD;
	}
	
	/**
	 * Argument byte of the 0xAC command sent by lockSignature; for example, Lock produces the
	 * frame AC 01.
	 */
	public enum LockSignatureType {
		Unlock((byte) 0x00),
		Lock((byte) 0x01),
		Permanentlylock((byte) 0x02);

		byte code;

		LockSignatureType(byte code) {
			this.code = code;
		}
	}

	/**
	 * Gets the card details in readable form
	 *
	 * @return the Card Details {@link NTag203x.CardDetails}
	 */
	@Override
	public NTag203x.CardDetails getCardDetails() {
		NTag203x.CardDetails ntag216Details = new NTag203x.CardDetails();
		ntag216Details.userMemory = this.maxNdefLength;
		ntag216Details.totalMemory = this.pageSizeBytes;
		ntag216Details.cardName = cardType.getTagName();
		ntag216Details.deliveryType = lastErrorText;
		ntag216Details.vendorID = 0x04;
		// When the reader gives no protocol details, uid, atqa, sak and transceive length keep
		// their default values.
		ProtocolDetails protocol = getReader().getProtocolDetails();
		if (protocol != null) {
			ntag216Details.uid = protocol.uid;
			ntag216Details.atqa = protocol.atqa;
			ntag216Details.sak = protocol.sak;
			ntag216Details.maxTranscieveLength = protocol.maxTransceiveLength;
		}
		return ntag216Details;
	}
	
	@Override
	public boolean doOriginalityCheck() {
		// rebuilds the key string from the packed table, one character per step
		final byte[] table = originalityKeyBytes;
		// The seed sets the key length (seed*2+66 characters), the first character code (48 -
		// seed*2) and where deltas begin; each later character is the previous code plus the next
		// table delta.
		byte seed = table[5];
		int length = seed * 2 + 66;
		byte[] keyChars = new byte[length];
		int last = length - 1;
		int value = 48 - seed * 2;
		int tableIndex = seed * 4 + 4;
		int index = 0;
		while (true) {
			keyChars[index] = (byte) value;
			// The loop stops once the last character is stored. The String overload needs length/2
			// == 33; since seed*2+66 is always even, only a seed of 0 gives the required 66
			// characters.
			if (index == last) {
				// The String(byte[], int) constructor turns each byte into a char whose high byte
				// is 0.
				return doOriginalityCheck(new String(keyChars, 0).intern());
			}
			byte delta = table[tableIndex];
			index++;
			value += delta;
			tableIndex++;
		}
	}

	@Override
	public boolean doOriginalityCheck(byte[] originalityKey) {
		// A null key fails here with NullPointerException; a 33-byte key is turned into hex by
		// dumpHex, and the String overload checks the length again.
		if (keyLength != originalityKey.length) {
			throw new InvalidArgumentException("Key length Should be 33 bytes");
		}
		return doOriginalityCheck(CustomModules.getUtility().dumpHex(originalityKey, "", ""));
	}
	/**
	 * performs operation for originality checking
	 * 
	 * @param originalityKey:
	 *            Original Key to be used for comparison
	 */
	@Override
	public boolean doOriginalityCheck(String originalityKey) {
		if (keyLength != (originalityKey.length() / 2)) {
			throw new InvalidArgumentException("Key length Should be 33 bytes");
		}
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTAG", "doOriginalityCheck...");
		boolean verified = false;
		String verifiedResult = "";

		// An NxpNfcLibException from readSignature or getUID, such as from a tag that rejects
		// READ_SIG, gives false instead of propagating; other exceptions still escape.
		try {
			byte[] sign = readSignature();
			byte[] uid = getUID();

			// The verifier takes the hex key, the raw signature and the UID; only its true result
			// sets verified.
			if (modules.getCrypto().getECDSASecp128CryptoGram()
					.verifySignature(originalityKey, sign, uid)) {
				verified = true;
				verifiedResult = "signature verified with NXP Public key";
			} else {
				verifiedResult = "Signature can't verified";
			}
		} catch (NxpNfcLibException e) {
			verifiedResult = "Tag does not support Read Signature command";
		}
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTAG",
				"doOriginalityCheck RESULT: verified" + verifiedResult);

		return verified;
	}

	/**
	 * Perform read signature operation
	 * 
	 * @return byte[] signature
	 */
	@Override
	public byte[] readSignature() {
		// READ_SIG (0x3C) with address 0
		return exchangeApdu(new byte[] {(byte) 0x3C, 0x00});
	}

	/**
	 * Perform write public key signature operation
	 * 
	 * @param signature
	 */
	@Override
	public void writeSignature(byte[] signature) {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTAG",
				"write PARAMETERS: signature: " + CustomModules.getUtility().dumpBytes(signature));
		if (signature == null || signature.length != 32) {
			throw new InvalidArgumentException("Data length Should be 4 bytes");
		}

		// Sends the 32 bytes as eight 4-byte writes in index order. Chunk i holds bytes 4i..4i+3
		// behind the header A9 i, so i=3 sends bytes 12..15 as A9 03 followed by the data.
		for (int i = 0; i < 8; i++) {
			byte[] commandload = Arrays.copyOfRange(signature, (i << 2), (i << 2) + 4);
			commandload = CustomModules.getUtility().append(new byte[][] { { (byte) 0xA9, (byte) i }, commandload });
			modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTAG", CustomModules.getUtility().dumpBytes(commandload));

			exchangeApdu(commandload);
			modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTAG", "write RESULT: SUCCESS ");
		}
	}
	
	@Override
	public void lockSignature(LockSignatureType locksignType){
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTAG", "write PARAMETERS: signature: " + locksignType);
		exchangeApdu(CustomModules.getUtility().append((byte)0xAC ,locksignType.code ));
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTAG", "write RESULT: SUCCESS ");
		}

	@Override
	public byte[] getVersion() {
		return exchangeApdu(new byte[]{(byte)0x60}); 
	}
	/**
	 * make tag Permanently Read Only
	 */
	@Override
	public void makeCardReadOnly() {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTAG", "Making Card Read Only :");
		// Page 2 is read only when nothing is cached; the copy below is edited so the cached bytes
		// stay as they were read.
		if (cachedCCPage == null)
			cachedCCPage = readPage(2);
		byte[] dataBlock = Arrays.copyOfRange(cachedCCPage, 0,  cachedCCPage.length);
		// Byte 2 keeps its low three bits and gets 0xF8 set, and byte 3 becomes 0xFF; for example,
		// 00 00 turns into F8 FF.
		dataBlock[2] = (byte) (dataBlock[2] | 0xF8);
		dataBlock[3] = (byte) (dataBlock[3] | 0xFF);
		// Only the first 4 bytes of the read data go back, written with WRITE (0xA2) to page 2.
		exchangeApdu(CustomModules.getUtility()
				.append(new byte[][] { { (byte) 0xA2, (byte) (2) }, Arrays.copyOfRange(dataBlock, 0, 4) }));
	}

}
