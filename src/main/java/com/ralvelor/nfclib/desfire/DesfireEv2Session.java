/*
 * Implements a DESFire EV2 card session on top of the EV1 implementation. EV2 first and non-first
 * AES authentication derives an encryption session key, a MAC session key, a 4-byte transaction
 * identifier (TI) and a command counter. The overrides for MACs, encryption and key changes then
 * use that state for secure messaging while ev2Authenticated is true, and fall back to the base
 * behaviour otherwise. A second application can be selected alongside the first and activated,
 * after which key, key-set and file numbers go to the card with bit 7 set. Calls follow the order
 * select application, EV2 first authentication, optional non-first authentications, then secure
 * commands. Selecting an application, or authenticating a PICC master key, clears the EV2 state.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.KeyType;
import com.ralvelor.nfclib.desfire.DESFireFile.Ev2TransactionMacFileSettings;
import com.ralvelor.nfclib.desfire.DESFireFile.FileSettings;
import com.ralvelor.nfclib.desfire.DESFireFile.FileType;
import com.ralvelor.nfclib.desfire.IDESFireEV1.AuthType;
import com.ralvelor.nfclib.desfire.IDESFireEV1.CommandSet;
import com.ralvelor.nfclib.desfire.IDESFireEV1.CommunicationType;
import com.ralvelor.nfclib.exceptions.InvalidResponseLengthException;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.IAsymmetricCryptoGram;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.ILogger.LogLevel;
import com.ralvelor.nfclib.license.LicenseManager;

import java.util.Arrays;

/**
 * Most public overrides only adjust a number or reject the call and then delegate to
 * DESFireEV1Impl. The package-private overrides (getCommunicationType, computeRequestMac,
 * verifyResponseMac, encryptRequest, buildSecureCommand, sendSecureCommand, adjustKeyNo) change
 * framing, MACs and encipherment only while an EV2 session or EV2 key change is in effect.
 */
final class DesfireEv2Session extends DESFireEV1Impl implements IDESFireEV2 {
	
	private static final byte [] originalityData = {};
	
	private byte[] iv2 = null;
	
	//For secondary application
	private int secondaryActive = 0;
	
	
	/**
	 * Second application ID given to the two-ID selectApplication, or 0 when there is none.
	 * activateSecondaryApplication only succeeds when it is non-zero. The secondaryActive field
	 * above is 1 while commands target that application and 0 otherwise.
	 */
	private int secondaryAppId = 0;
	/**
	 * Chooses between the two key-change commands. False (set by changeKey) gives 0xC4 and the
	 * base header. True (set by ev2ChangeKey) gives 0xC6 and the header built in adjustKeyNo. It
	 * keeps its last value until the next changeKey or ev2ChangeKey call.
	 */
	private boolean ev2KeyChange = false;

	/**
	 * Only tags the card type; the session starts unauthenticated, with no secondary application.
	 */
	DesfireEv2Session(CustomModules modules) {
		super(modules);
		this.cardType = CardType.DESFireEV2;
	}
	
	@Override
	public final void authenticate(int cardKeyNo, AuthType authType, KeyType keyType, IKeyData keyData){		
		// With a secondary application active, bit 7 is ORed into the key number. The byte cast
		// sign-extends, so key 2 is passed on as -126, which is 0x82 in its low byte.
		if(selectedAppId != 0 && secondaryActive == 1){
			cardKeyNo = (byte) (cardKeyNo | (1 << 7));
		}
		super.authenticate(cardKeyNo, authType, keyType, keyData);
	}
	
	@Override
	final void authenticateWithKey(int cardKeyNo, KeyType keyType, IKeyData keyData){
		super.authenticateWithKey(cardKeyNo, keyType, keyData);
	}
	
	@Override
	final void authenticateKeyNo(int cardKeyNo, IKeyData keyData){
		
		// At PICC level (selectedAppId == 0), key numbers 1 to 4 count as card master keys. They
		// are still authenticated, but the whole session is reset afterwards instead of being
		// kept.
		boolean isMasterCardKey = false;
		
		if(selectedAppId == 0 && (cardKeyNo == 1 || cardKeyNo == 2 || 
				   cardKeyNo == 3 ||  cardKeyNo == 4) ){
			isMasterCardKey = true;
		}		
		
		// The secondary bit is added after the master-key test, so that test always sees the
		// caller's unmarked number.
		if(selectedAppId != 0 && secondaryActive == 1){
			cardKeyNo = (byte) (cardKeyNo | (1 << 7));
		}		
		
		super.authenticateKeyNo(cardKeyNo, keyData);
		
		//Reset the session state if one of the card master keys was used
		if(isMasterCardKey){		
			resetSessionState();		
		}		
	
	}
	
	/**
	 * {@inheritDoc}
	 * <br><b>Note: </b>
	 * <ul>
	 * <li>This method has to be called once before calling {@link IDESFireEV2#authenticateEV2NonFirst(int, IKeyData, byte[])}</li>
	 * </ul>
	 *
	 * @see IDESFireEV2#authenticateEV2First(int, IKeyData, byte[]).
	 */
	@Override
	public final void authenticateEV2First(int cardKeyNo, IKeyData keyData, byte[] pcdCap2){
		authenticateEV2(false, cardKeyNo, keyData, pcdCap2);
	}
	
	/**
	 * {@inheritDoc}
	 * <br><b>Note: </b>
	 * <ul>
	 * <li>This method has to be called only after {@link IDESFireEV2#authenticateEV2First(int, IKeyData, byte[])}</li>
	 * </ul>
	 *
	 * @see IDESFireEV2#authenticateEV2NonFirst(int, IKeyData, byte[]).
	 */
	@Override
	public final void authenticateEV2NonFirst(int cardKeyNo, IKeyData keyData, byte[] pcdCap2){
		authenticateEV2(true, cardKeyNo, keyData, pcdCap2);
	}
	
	/**
	 * Shared body of both EV2 authentications, run as a three-pass exchange. The card sends RndB
	 * enciphered, the reader answers with RndA and rotated RndB, and the card proves it knows
	 * RndA. On success this.keyData holds the encryption session key and sessionKeyData holds the
	 * MAC session key. A first authentication also sets the TI, zeroes the counter and computes
	 * command and response IVs. A non-first authentication keeps the existing TI, counter and IVs.
	 */
	private void authenticateEV2(boolean isNonFirst, int cardKeyNo, IKeyData keyData, byte[] pCDcap2) {
		
		// Any short response that makes an array copy run past its end is reported as
		// InvalidResponseLengthException by the catch at the bottom.
		try{
		// A non-first authentication needs a live EV2 session. This is checked before
		// ev2Authenticated is cleared further down.
		if(isNonFirst && !ev2Authenticated){
			throw new UsageException("EV2 non first authentication requires active EV2 first authentication");
		}
		
		// A null capability array is sent as an empty field, so its length byte becomes 0.
		if(pCDcap2 == null){
			pCDcap2 = new byte[0];
		}
		
		modules.getLogger().log(LogLevel.DEBUG, "",
				"authenticateEV2 " + "PARAMETERS: isNonFirst:" + isNonFirst + "cardKeyNo:" + cardKeyNo
						+ "lenCap:" + (byte) pCDcap2.length+ "pCDcap2:" + utility.byteToHexString(pCDcap2));
		
		boolean isMasterCardKey = false;
		if(selectedAppId == 0 && (cardKeyNo == 1 || cardKeyNo == 2 || 
				   cardKeyNo == 3 ||  cardKeyNo == 4) ){
			isMasterCardKey = true;
		}		
		
		if(!isMasterCardKey && isNonFirst && !ev2Authenticated){
			//Probably this scenario will not encounter as a result of above exception
			throw new UsageException("DESFire EV2 Non First authenticate - Authenticate EV2 First Must be Done Except For Orginality Check");
		} 
		
		// The long-term key is stored first because the session-key CMACs below are computed with
		// this.keyData. It is replaced by the derived encryption key once both CMACs are done.
		this.keyData = keyData;

		// Master keys never get the secondary bit; any other key does when a secondary application
		// is active.
		if(selectedAppId != 0 && isMasterCardKey == false  && secondaryActive == 1){
			cardKeyNo = (byte) (cardKeyNo | (1 << 7));
		}		
		
		//to support out of order command execution flag should set to false
		ev2Authenticated = false;

		byte[] cmd_apdu;
		byte[] data;

		byte[] result;
		// A first authentication sends key number, capability length and capabilities. For
		// example, key 1 with no capabilities gives 71 01 00 in native framing.
		if(isNonFirst == false){
			cmd_apdu = utility.append(
					(byte) 0x71,
					new byte[][]{
							new byte[]{(byte) cardKeyNo, (byte)pCDcap2.length},
							pCDcap2
					});
			modules.getLogger().log(LogLevel.DEBUG, "", "First Command-->" + utility.byteToHexString(cmd_apdu));
			// ISO framing puts the two status words at the end of the response, while native
			// framing puts one status byte at the start. The payload is therefore cut from
			// opposite ends in the two branches.
			if (getCommandSet() == CommandSet.ISO) {
				byte[] resp = modules.getTransceive().apduExchange(wrapIsoApdu((byte) 0x71, CustomModules.getUtility().append(new byte[][]{new byte[]{
						(byte)cardKeyNo, (byte)pCDcap2.length}, pCDcap2})));
				checkStatus(resp);
				// strip 2 byte SW from response
				data = Arrays.copyOfRange(resp, 0, resp.length - 2);

			} else {
				byte[] resp = modules.getTransceive().apduExchange(cmd_apdu);
				checkStatus(resp);
				// strip status byte from response
				data = Arrays.copyOfRange(resp, 1, resp.length);
			}
			modules.getLogger().log(LogLevel.DEBUG, "", "First Command Response-->" + utility.byteToHexString(data));
		}else{
			// A non-first authentication sends only the key number, with no capability field.
			cmd_apdu = utility.append((byte) 0x77,new byte[] {(byte) cardKeyNo});		
			modules.getLogger().log(LogLevel.DEBUG, "", "NON First Command-->" + utility.byteToHexString(cmd_apdu));
			if (getCommandSet() == CommandSet.ISO) {			
				byte[] resp = modules.getTransceive().apduExchange(wrapIsoApdu((byte) 0x77, new byte[] {(byte) cardKeyNo}));
				checkStatus(resp);
				data = Arrays.copyOfRange(resp, 0, resp.length - 2);
			} else {
				byte[] resp = modules.getTransceive().apduExchange(cmd_apdu);
				checkStatus(resp);
				// strip status byte from response
				data = Arrays.copyOfRange(resp, 1, resp.length);
			}
			modules.getLogger().log(LogLevel.DEBUG, "", "NON First Response-->" + utility.byteToHexString(data));
		}
	

		// Each AES step below starts from a zero IV, which is why the IV is cleared again before
		// every cryptAes call.
		iv = new byte[16];
		Arrays.fill(iv, (byte)0x00);
		byte[] rndA = random.generateRandom(16);
		modules.getLogger().log(LogLevel.DEBUG, "",
				"rndA " + rndA.length + "   " + utility.byteToHexString(rndA));

		// Decrypting the card's payload gives RndB. All 16 bytes are used both in the reply and in
		// the session-key input.
		byte[] rndB = super.cryptAes(data, CryptMode.DECRYPT);

		modules.getLogger().log(LogLevel.DEBUG, "",
				"rndB " + rndB.length + "   " + utility.byteToHexString(rndB));

		// The reply is RndA followed by RndB rotated left by one byte: b0 b1 … b15 becomes b1 …
		// b15 b0.
		byte[] rndBr = utility.rotateOneByteLeft(rndB);

		// append to rnd A and rnd B and encrypt the combination
		byte[] rndARndB1 = utility.concat(rndA, rndBr);
	
		Arrays.fill(iv, (byte)0x00);
		modules.getLogger().log(LogLevel.DEBUG, "",
				"rndARndB1 " + rndARndB1.length + "   " + utility.byteToHexString(rndARndB1));
		byte[] rndARndBEnc = super.cryptAes(rndARndB1, CryptMode.ENCRYPT);
		modules.getLogger().log(LogLevel.DEBUG, "",
				"" + rndARndBEnc.length + "   " + utility.byteToHexString(rndARndBEnc));

		// send second frame, depending on command set
		switch (commandSet) {
			case Native: {
				modules.getLogger().log(LogLevel.DEBUG, "", "");
				byte[]	resp = modules.getTransceive().apduExchange(
						utility.append((byte) 0xAF,
								rndARndBEnc));
				checkStatus(resp);
				result = Arrays.copyOfRange(resp, 1, resp.length);
				break;
			}

			case ISO: {
				modules.getLogger().log(LogLevel.DEBUG, "", "");
				byte[] resp = modules.getTransceive().apduExchange(
						wrapIsoApdu((byte) 0xAF, rndARndBEnc));
				checkStatusWords(resp);
				result = Arrays.copyOfRange(resp, 0, resp.length - 2);
				break;
			}

			default:
				throw new UsageException(
						"authenticateAES - invalid command set. Should not happen.");
		}
		modules.getLogger().log(LogLevel.DEBUG, "",
				"resp " + result.length + "   " + utility.byteToHexString(result));
		
		Arrays.fill(iv, (byte)0x00);
		
		byte[] plainResp = super.cryptAes(result, CryptMode.DECRYPT);
		
		modules.getLogger().log(LogLevel.DEBUG, "",
				"plainresp " + plainResp.length + "   " + utility.byteToHexString(plainResp));
		byte[] rndA1  = null;
		
		if(isNonFirst == false){
			//Response holds 4 bytes TI followed by the rotated RndA
			rndA1 = Arrays.copyOfRange(plainResp, 4, 20);
		}else{
			// A non-first response is only the rotated RndA, so the whole plaintext is compared.
			rndA1 = plainResp;
		}

		// The card must return our RndA rotated the same way. A mismatch resets the whole session,
		// leaving no application selected, and throws SecurityException.
		byte[] rndA2 = utility.rotateOneByteLeft(rndA);
		modules.getLogger().log(LogLevel.DEBUG, "",
				"rndA2=" + utility.byteToHexString(rndA2));
		modules.getLogger().log(LogLevel.DEBUG, "",
				"rndA1=" + utility.byteToHexString(rndA1));

		// check if A received is our rotated A
		if (!Arrays.equals(rndA2, rndA1)){
			modules.getLogger().log(LogLevel.DEBUG, "", "");
			resetSessionState();
			throw new SecurityException("Random number exchanged are not matching..");
		}
		
		// Only a first authentication starts a new transaction: the TI is plaintext bytes 0..3 and
		// the counter restarts at 0.
		if(isNonFirst == false){
			//post first authentication
			transactionId = Arrays.copyOfRange(plainResp, 0, 4);
			commandCounter = 0;
		}

		Arrays.fill(iv, (byte)0x00);
		
		byte[] sessionKey1 = null;
		
		/* Session encryption key: CMAC over SV1 = A5h 5Ah 00h 01h 00h 80h
		 * || RndA[0..1] || (RndA[2..7] XOR RndB[0..5]) || RndB[6..15] || RndA[8..15] */
		byte[] sv1= utility
			.append(
					new byte[][] {
							new byte[] { (byte) 0xa5,(byte) 0x5a,(byte) 0x00, (byte) 0x01, (byte) 0x00, (byte) 0x80 },
							Arrays.copyOfRange(rndA, 0, 2),
							utility.xor(Arrays.copyOfRange(rndA, 2, 8),
									Arrays.copyOfRange(rndB, 0, 6)),
							Arrays.copyOfRange(rndB, 6, 16),
							Arrays.copyOfRange(rndA, 8, 16) });
		/* Session MAC key: CMAC over SV2 = 5Ah A5h 00h 01h 00h 80h followed by the same data */
		byte[] sv2 = utility
				.append(
						new byte[][] {
								new byte[] { (byte)0x5a,(byte)0xa5, (byte)0x00, (byte)0x01, (byte) 0x00, (byte) 0x80 },
								Arrays.copyOfRange(rndA, 0, 2),
								utility.xor(Arrays.copyOfRange(rndA, 2, 8),
										Arrays.copyOfRange(rndB, 0, 6)),
								Arrays.copyOfRange(rndB, 6, 16),
								Arrays.copyOfRange(rndA, 8, 16) });

	
			Arrays.fill(iv, (byte)0x00);
			// Both CMACs run under the long-term key still in this.keyData. The MAC key goes to
			// sessionKeyData, and this.keyData is switched to the encryption key only after both
			// are computed, so these lines must stay in this order.
			sessionKey1 = crypto.getCMAC(this.keyData, sv1);
	
			Arrays.fill(iv, (byte)0x00);
			byte[] sesMacKey = crypto.getCMAC(this.keyData, sv2);
		
			sessionKeyData= crypto.getKeyInfo(sesMacKey);
			this.keyData = crypto.getKeyInfo(sessionKey1);
		
			
		modules.getLogger().log(LogLevel.DEBUG, "", "Ev2 Encryption Session key derived");
		modules.getLogger().log(LogLevel.DEBUG, "", "Ev2 Mac Session key derived");
		
		// The IV input is 2 label bytes, the TI (4), the counter (2) and 8 zero bytes, 16 bytes in
		// all, enciphered with the new encryption session key. Here the counter is always 0,
		// because a first authentication has just reset it.
		if(isNonFirst == false){
			//Post First Authentication - generate Command and response IV
			
			byte[] ivCxt = utility
					.append(
							new byte[][] {
									new byte[] { (byte) 0xa5,(byte) 0x5a },
									transactionId,
									utility.intToBytes(commandCounter, 2),
									new byte[] { 0,0,0,0,0,0,0,0 }
									 });
	
			
			Arrays.fill(iv, (byte)0x00);	
			
			this.commandIv = crypto.encrypt(this.keyData, null, ivCxt);
			modules.getLogger().log(LogLevel.ERROR, "", "Command IV "+utility.byteToHexString(commandIv));	
			
			ivCxt = utility
					.append(
							new byte[][] {
									new byte[] { (byte)0x5a, (byte)0xa5 },
									transactionId,
									utility.intToBytes(commandCounter, 2),
									new byte[] {0,0,0,0, 0,0,0,0}});
		
			Arrays.fill(iv, (byte)0x00);
			
			this.responseIv = crypto.encrypt(this.keyData, null, ivCxt); 
			modules.getLogger().log(LogLevel.ERROR, "", "Response IV "+utility.byteToHexString(responseIv));
		}
		
		Arrays.fill(iv, (byte)0x00);
		
		// A master-key authentication ends in resetSessionState, so authenticated and
		// ev2Authenticated stay false. Otherwise the session is marked as AES and EV2 and
		// remembers the key number as sent, including any bit 7.
		if(isMasterCardKey){
			resetSessionState();
			modules.getLogger().log(LogLevel.DEBUG, "", "authenticateEV2 RESULT: SUCCESS");
		}else{
			//setup new key as current key
			authenticated = true;
			ev2Authenticated = true;
			// update info
			authKeyNo = cardKeyNo;
			authType = IDESFireEV1.AuthType.AES;

			modules.getLogger().log(LogLevel.DEBUG, "", "authenticateEV2 RESULT: SUCCESS");
			
			// A shared counter is bumped once per successful non-master authentication.
			LicenseManager.incrementCounter();
		}
		
		}catch(ArrayIndexOutOfBoundsException e){
			throw new InvalidResponseLengthException("Incomplete response received from PICC.");
		}
		
	}
	
	/**
	 * Sent and verified as MACed. At PICC level only the first response byte is parsed; inside an
	 * application the whole payload goes to EV2ApplicationKeySettings. An empty payload fails at
	 * data[0] and is reported as InvalidResponseLengthException.
	 */
	@Override
	public final EV1KeySettings getKeySettings(){
		try{
		
		ApduCommand ac = new ApduCommand((byte) 0x45, CommunicationType.MACed,getCommandSet());
		ApduResponse ar = new ApduResponse(CommunicationType.MACed,
				getCommandSet());
		exchangeApdus(ac, ar);

		processResponse(ar);		

		byte[] data = ar.data;

		modules.getLogger().log(LogLevel.DEBUG, "", "getKeySettings RESULT:" + utility.byteToHexString(data));
		
		EV1KeySettings result = null;
				
		if(selectedAppId == 0){
			result = new EV1PICCKeySettings(data[0]);
		}else{				
			result = new EV2ApplicationKeySettings(data);
		}
		
		return result;
		}catch(ArrayIndexOutOfBoundsException e){
			throw new InvalidResponseLengthException("Incomplete response");
		}
	}

	
	@Override
	public final byte[] getKeyVersion(int keyNo){
		
		if(selectedAppId != 0 && secondaryActive == 1){
			keyNo = (byte) (keyNo | (1 << 7));
		}
		
		return super.getKeyVersion(keyNo);
		
	}

	
	/**
	 * Bit 6 is always set, and bit 7 only with an active secondary application: key 3 becomes 0xC3
	 * with both bits and 0x43 without. The 0..14 range check uses the caller's unmarked keyNo and
	 * is skipped at PICC level. The command goes plain while the response is set up as MACed.
	 */
	@Override
	public final byte[] getKeySetVersion(byte keyNo, byte keySetNo, boolean controlBit){
		
		try{
		byte keyNoValue = keyNo;
		if(selectedAppId != 0 && secondaryActive == 1){
			keyNoValue = (byte) (keyNo | (1 << 7));
		}
			
		keyNoValue = (byte) (keyNoValue | (1 << 6));
		
		modules.getLogger().log(LogLevel.DEBUG, "", "getKeySetVersion parameters: keyNo: " + keyNoValue);
		

		if(selectedAppId != 0 && (keyNo < 0 || keyNo > 14)){
			throw new UsageException(
					"getKeySetVersion - keyNo has to be between 0 and 14.");
		}

		ApduCommand ac = new ApduCommand((byte) 0x64, new byte[] {keyNoValue,keySetNo},
				 CommunicationType.Plain, getCommandSet());
		ApduResponse ar = new ApduResponse(CommunicationType.MACed,
				getCommandSet());
		exchangeApdus(ac, ar);	
		ar.process();

		byte[] data = ar.data;
		
		modules.getLogger().log(LogLevel.DEBUG, "", "getKeySetVersion RESULT:" + utility.byteToHexString(data));
		
		return data;
		}catch(ArrayIndexOutOfBoundsException e){
			throw new InvalidResponseLengthException("Incomplete response received from PICC.");
		}
	}
	
	/**
	 * Clears ev2KeyChange so that the 0xC4 command and the base header are used, and passes key
	 * set 0. Building and exchanging the request happen in computeRequestMacChange.
	 */
	@Override
	public final void changeKey(int keyNo, KeyType keyType, byte[] currKey, byte[] newKey, byte newKeyVersion){
		try{
		ev2KeyChange = false;
		ApduResponse ar = computeRequestMacChange(keyNo, 0, currKey,newKey,newKeyVersion, keyType);
		ar.process();
		modules.getLogger().log(LogLevel.DEBUG, "", "changeKey RESULT:SUCCESS");
		}catch(ArrayIndexOutOfBoundsException e){
			throw new InvalidResponseLengthException("Incomplete response received from PICC.");
		}
	}

	/**
	 * Without EV2 authentication the base builds the cryptogram. Under EV2 the result is header,
	 * enciphered key data and an 8-byte MAC. The MAC covers command byte, counter (2 bytes), TI,
	 * header and the enciphered data.
	 */
	@Override
	final byte[] buildSecureCommand(byte cmdCode, byte[] header, byte[] encKey, byte keyVersion, byte[] key, boolean changeKey) {
		byte[] tail = null;
		if(!ev2Authenticated){
			tail = super.buildSecureCommand(cmdCode, header,  encKey, keyVersion, key, changeKey);
		}else {			
			byte[] mac = null;			
			byte[] data = null;
			byte[] encData = null;
			// When cmdCode equals authKeyNo, the new key is enciphered as it is, with the version
			// byte appended for key changes and no CRC.
			if(cmdCode == authKeyNo){
				//No Need to XOR 
				byte[] input = null;
				if(changeKey){
					input = utility.append(encKey, keyVersion);	
				}else{
					input = encKey;
				}
				
				encData = encipher(padData(input));
				// The first MAC byte is the same command byte sendSecureCommand will send, chosen
				// by ev2KeyChange.
				if(ev2KeyChange){
					data  = utility.append(new byte[][]{
							new byte[]{(byte)0xc6},
							utility.intToBytes(commandCounter, 2),
							transactionId,
							header, encData});
				}else{				
					data  = utility.append(new byte[][]{
							new byte[]{(byte)0xc4},
							utility.intToBytes(commandCounter, 2),
							transactionId,
							header, encData});
				}
				
			}else{
				// For any other key, the CRC32 is taken over the new key before it is XORed with
				// the current key. An 8-byte current key repeats, so a 16-byte new key uses
				// key[0..7] twice. The XOR works in place, so the caller's encKey array holds the
				// XORed bytes afterwards.
				int crc = utility.crc32(encKey);

				if (key.length == 8) {
					for (int i = 0; i < encKey.length; i++) {
						encKey[i] ^= key[i % 8];
					}
				} else {
					for (int i = 0; i < encKey.length; i++) {
						encKey[i] ^= key[i];
					}
				}
				
				byte[] input = changeKey ? utility.append(encKey, keyVersion) : encKey;

				//append crc
				encData = encipher(padData(utility.append(new byte[][]{input,
						new byte[]{(byte) crc,(byte) (crc >> 8), (byte) (crc >> 16),(byte) (crc >> 24)}})));
				if(ev2KeyChange){
					data  = utility.append(new byte[][]{
							new byte[]{(byte)0xc6},
							utility.intToBytes(commandCounter, 2),
							transactionId,
							header, encData});
				}else{				
					data  = utility.append(new byte[][]{
							new byte[]{(byte)0xc4},
							utility.intToBytes(commandCounter, 2),
							transactionId,
							header, encData});
				}
			}
		
			// The MAC is truncated from the 16-byte CMAC to its odd-indexed bytes; see
			// computeMacTruncated.
			mac = computeMacTruncated(data);
			tail = utility.append(new byte[][]{header,utility.concat(encData, mac)});
		}
		return tail;
	
	}

	/**
	 * Outside an EV2 key change the base builds the header. For an EV2 key change the header is
	 * key number then version. Only at PICC level is the version ORed with the AES or three-key
	 * 3DES type bits; DES variants and application keys keep the version as given.
	 */
	@Override
	final byte[] adjustKeyNo(byte keyNo, byte keyVersion, KeyType keyType) {
		byte[] header;
		if(!ev2KeyChange){
			header = super.adjustKeyNo(keyNo, keyVersion, keyType);
		}else{
			switch(keyType){
				case THREEDES:
				case TWO_KEY_THREEDES:
					if (selectedAppId == 0) {
						keyVersion = (byte) keyVersion;
					}
					break;
				case AES128:
					if (selectedAppId == 0) {
						keyVersion = (byte) (AES128_KEY_BITS | keyVersion);
					}

					break;
				case THREE_KEY_THREEDES:
					if (selectedAppId == 0) {
						keyVersion = (byte) (THREE_KEY_TRIPLE_DES_BITS | keyVersion);
					}
					break;
				default:
					break;
			}
			header = new byte[] { keyNo, keyVersion };
		}
		return header;
	}

	/**
	 * Under EV2 the prepared data is sent plain under 0xC4 or 0xC6, split into frames by
	 * ApduCommand, and the collected response is processed. If the response carries data, the
	 * counter goes up by one and both IVs are rebuilt from it. For example, counter 0 becomes 1,
	 * and both IV inputs then carry 1 in their two counter bytes.
	 */
	@Override
	final ApduResponse sendSecureCommand(byte[] data){
		
		ApduResponse ar = null;

		if(!ev2Authenticated){
			ar = super.sendSecureCommand(data);
		} else {

			ApduCommand ac = new ApduCommand(ev2KeyChange ? (byte) 0xc6 : (byte) 0xc4, data,
					CommunicationType.Plain, getCommandSet());

			ar = new ApduResponse(CommunicationType.Plain, getCommandSet());

			while (ac.hasMoreFrames) {
				ar.addFrame(modules.getTransceive().apduExchange(ac.nextChunk()));
			}
			while (ar.complete) {
				ar.addFrame(modules.getTransceive().apduExchange(ar.buildHeader()));
			}

			ar.process();

			if (ev2Authenticated == true && ar.data != null) {
				// increment command counter
				commandCounter++;

				// generate command iv
				byte[] ivIn = utility.append(new byte[][]{new byte[] { (byte) 0xa5, (byte) 0x5a }, transactionId,
						utility.intToBytes(commandCounter, 2), new byte[] { 0, 0, 0, 0, 0, 0, 0, 0 }});

				// Includes Clear IV
				Arrays.fill(iv, (byte) 0x00);
				// Each IV is enciphered with cryptAes from a zero IV, using the 0xA5 0x5A label
				// for commands and 0x5A 0xA5 for responses.
				this.commandIv = super.cryptAes(ivIn, CryptMode.ENCRYPT);
				
				//generate response iv
				ivIn = utility.append(new byte[][]{new byte[] { (byte) 0x5a, (byte) 0xa5 }, transactionId,
						utility.intToBytes(commandCounter, 2), new byte[] { 0, 0, 0, 0, 0, 0, 0, 0 }});
				// Includes Clear IV
				Arrays.fill(iv, (byte) 0x00);
				this.responseIv = super.cryptAes(ivIn, CryptMode.ENCRYPT);
			}
		}
		return ar;
	}
	
	/**
	 * Sets ev2KeyChange, so the request uses 0xC6 and the raw key-number/version header, and
	 * passes the key-set number through. The flag stays true after the call.
	 */
	@Override
	public final void ev2ChangeKey(int kNo,int kSetNo, KeyType keyType, byte[] currKey, byte[] newKey, byte newKeyVersion) {
		try {
			ev2KeyChange = true;
			ApduResponse ar = computeRequestMacChange(kNo, kSetNo,currKey, newKey, newKeyVersion, keyType);
			ar.process();
			modules.getLogger().log(LogLevel.DEBUG, "", "ev2 changeKey RESULT:SUCCESS");
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new InvalidResponseLengthException("Incomplete response received from PICC.");
		}

	}

	/**
	 * The second byte encodes the key type: 0x10 for AES128, 1 for three-key 3DES and 0 for every
	 * other type. The first byte is the key-set number, with bit 7 when a secondary application is
	 * active. Sent and verified as MACed.
	 */
	@Override
	public final void initializeKeySet(byte keySetNo, KeyType keyType) {
		try{
			
		byte keySetValue = keySetNo;
		if (selectedAppId != 0 && secondaryActive == 1){
			keySetValue = (byte) (keySetNo | (1 << 7));
		} 

		byte cmdSette = 0;

		switch (keyType) {
		case AES128:
			cmdSette = 0x10;
			break;
		case THREE_KEY_THREEDES:
			cmdSette = 1;
			break;
		default:
			cmdSette = 0;
			break;
		}

		ApduCommand ac = new ApduCommand((byte) 0x56, null, new byte[] {keySetValue, cmdSette }, 
				CommunicationType.MACed, commandSet);

		ApduResponse ar = new ApduResponse( CommunicationType.MACed, commandSet);
		exchangeApdus(ac, ar);
		processResponse(ar);

		modules.getLogger().log(LogLevel.DEBUG, "", "initializeKeySet RESULT: SUCCESS");
		}catch(ArrayIndexOutOfBoundsException e){
			throw new InvalidResponseLengthException("Incomplete response received from PICC.");
		}

	}

	@Override
	public final void finalizeKeySet(byte keySetNo, byte VerNo) {
try{
		// Same key-set marking as initializeKeySet; the version byte follows it unchanged.
		byte keySetValue = keySetNo;
		if (selectedAppId != 0 && secondaryActive == 1){
			keySetValue = (byte) (keySetNo | (1 << 7));
		} 

		ApduCommand ac = new ApduCommand((byte) 0x57, null, new byte[] {keySetValue, VerNo }, 
				CommunicationType.MACed, commandSet);

		ApduResponse ar = new ApduResponse( CommunicationType.MACed, commandSet);
		exchangeApdus(ac, ar);
		processResponse(ar);

		modules.getLogger().log(LogLevel.DEBUG, "", "finalizeKeySet RESULT: SUCCESS");
	}catch(ArrayIndexOutOfBoundsException e){
		throw new InvalidResponseLengthException("Incomplete response received from PICC.");
	}
	}

	@Override
	public final void rollKeySet(byte keySetNo) {
		try{
		// Only the marked key-set number is sent.
		byte keySetValue = keySetNo;
		if (selectedAppId != 0 && secondaryActive == 1){
			keySetValue = (byte) (keySetNo | (1 << 7));
		} 

		ApduCommand ac = new ApduCommand((byte) 0x55, null, new byte[] {keySetValue }, 
				CommunicationType.MACed, commandSet);

		ApduResponse ar = new ApduResponse( CommunicationType.MACed, commandSet);
		exchangeApdus(ac, ar);
		processResponse(ar);

		modules.getLogger().log(LogLevel.DEBUG, "", "rollKeySet RESULT: SUCCESS");
	}catch(ArrayIndexOutOfBoundsException e){
		throw new InvalidResponseLengthException("Incomplete response received from PICC.");
	}
	}

	@Override
	public final void createApplication(byte[] aid, EV2ApplicationKeySettings ev2keysettings, byte[] iskfid, byte[] dfname) {		
		super.createApplication(aid, ev2keysettings, iskfid, dfname);
	}
	
	@Override
	public final void createApplication(byte[] aid, EV2ApplicationKeySettings ev2keysettings) {		
		super.createApplication(aid, ev2keysettings);
	}
	
	/**
	 * Delegated creation in two legs. The first part goes plain under 0xC9, framed in chunks, and
	 * is processed. The second leg carries encKey and the caller's MAC, followed by a session MAC,
	 * under 0xAF with the MAC already in the data.
	 */
	private void createMiSmartAppHelper(byte[] firstPartCommand,byte[] encKey,byte[] miSmartMac){
		
		// Both parts of the second leg are required; a null in either stops before anything is
		// sent.
		if(encKey== null || miSmartMac == null){
			throw new UsageException("encKey or miSmartMac should not be null.");
		}
		
		byte[] command = null;
		
		byte[] firstLegIp = utility.append((byte) 0xC9,firstPartCommand);
		modules.getLogger().log(LogLevel.DEBUG,"","createMISmartApplicationHelper First Part Command :" + " Length "+firstLegIp.length +" "+utility.dumpBytes(firstLegIp));
		
		
		ApduCommand ac = new ApduCommand((byte) 0xC9, firstPartCommand, 
				CommunicationType.Plain, getCommandSet());
		ApduResponse ar = new ApduResponse(CommunicationType.Plain, getCommandSet());		
		
		while (ac.hasMoreFrames) {
			byte[] chunk = ac.nextChunk();					
			ar.addFrame(modules.getTransceive().apduExchange(chunk));
		}
		
		ar.process();
		
		modules.getLogger().log(LogLevel.DEBUG,"","createMISmartApplicationHelper First Part Response From DESFireResponseObject: "+utility.dumpBytes(ar.data));
		
		//Second part: encrypted key followed by the MAC
		byte[] secondPartCmd = utility.append(new byte[][] { encKey, miSmartMac});
		modules.getLogger().log(LogLevel.DEBUG,"","createMISmartApplicationHelper Second Part command without mac :  Length "+secondPartCmd.length +" "+utility.dumpBytes(secondPartCmd));
		
		byte[] macT = null;
		// Under EV2 the session MAC covers 0xC9, counter, TI and both legs, truncated to 8 bytes.
		// For a non-EV2 session that is not native, the CMAC over 0xC9 and both legs goes into iv
		// rather than into the command, and macT stays null.
		if(this.ev2Authenticated){
			byte[] macInput = utility.append((byte) 0xC9,new byte[][] { 
				   utility.intToBytes(commandCounter, 2),transactionId, 
				  firstPartCommand,
				  secondPartCmd });
			
			modules.getLogger().log(LogLevel.DEBUG,"","createMISmartApplicationHelper Second Part command MAc input :  Length "+macInput.length +" "+utility.dumpBytes(macInput));
			
			macT = computeMacTruncated(macInput);
			
			modules.getLogger().log(LogLevel.DEBUG,"","createMISmartApplicationHelper Second Part command generated MAc :  Length "+macT.length +" "+utility.dumpBytes(macT));
			
		}else{		
			
			if(authType != AuthType.Native){
				byte[] macInput = utility.append((byte) 0xC9,new byte[][] { firstPartCommand,secondPartCmd });
				modules.getLogger().log(LogLevel.DEBUG,"","CreateDAM Second Part command MAc input :  Length "+macInput.length +" "+utility.dumpBytes(macInput));
				this.iv = this.computeCmac(macInput);
			}					
		}		
		command = utility.append(new byte[][]{secondPartCmd, macT});
				
		ApduCommand ac1 = new ApduCommand((byte) 0xAF, command, 
				CommunicationType.MACed, commandSet);
		ac1.enabled = true;// MAC is already part of the data
		ApduResponse ar1 =new ApduResponse(CommunicationType.Plain, commandSet);		
		
		exchangeApdus(ac1, ar1);
		ar1.process();
		
		
		modules.getLogger().log(LogLevel.DEBUG,"","createMISmartApplicationHelper RESULT: SUCCESS");	
		
	}
	
	@Override
	public final void createMISmartApplication(byte[] aid,
			EV2ApplicationKeySettings ev2keysettings,
			MISmartApplicationSettings mi_smart_application_settings,
			byte[] EncKey, byte[] miSmartMAC) {

		// First-leg layout: AID, DAM slot number, slot version byte, quota limit, then the
		// key-settings bytes.
		byte[] firstPartCommand = utility.append(new byte[][] { aid,
						mi_smart_application_settings.getDamSlotNo(),
						new byte[] { mi_smart_application_settings.getDamSlotVersion() },
						mi_smart_application_settings.getQuotaLimit(),
						ev2keysettings.toByteArray() });
		
		createMiSmartAppHelper(firstPartCommand, EncKey, miSmartMAC);
	}

	@Override
	public final void createMISmartApplication(byte[] aid,
			EV2ApplicationKeySettings ev2keysettings,
			MISmartApplicationSettings mi_smart_application_settings,
			byte[] EncKey, byte[] miSmartMAC,byte[] iskfid, byte[] dfname){
		
		// The ISO variant needs the ISO file ID flag set in the key settings and a file ID of
		// exactly 2 bytes. The DF name may be null or up to 16 bytes, and both follow the key
		// settings in the first leg.
		if (ev2keysettings.isIsoFileIdentifierPresent() == false) {
			throw new UsageException(
					"Please enable ISO File ID setting in the EV1ApplicationKeySettings");	
		}
		
		if (iskfid == null) {
			throw new UsageException(
					"createMISmartApplication - isoFID == null");
		} else {
			if (iskfid.length != 2) {
				throw new UsageException(
						"createMISmartApplication - isoFID length must be 2 bytes.");
			}
		}
		if (dfname != null && dfname.length > 16) {
			throw new UsageException(
					"createMISmartApplication - dfName length must be less than or equal to 16 bytes.");
		}
		byte[] firstPartCommand = utility.append(new byte[][] { aid,
						mi_smart_application_settings.getDamSlotNo(),
						new byte[] { mi_smart_application_settings.getDamSlotVersion() },
						mi_smart_application_settings.getQuotaLimit(),
						ev2keysettings.toByteArray(),
						iskfid, dfname });
		
		createMiSmartAppHelper(firstPartCommand, EncKey, miSmartMAC);
	}
	
	/**
	 * Builds 0xC9, the same fields as the first leg of createMISmartApplication, and then encKey.
	 * It MACs this with the given key through computeDamMac, apart from the session. The AID must
	 * be 3 bytes and encKey 32 bytes, the size of the buffer generateEncryptedMISmartAppDefaultKey
	 * enciphers.
	 */
	@Override
	public final byte[] generateMISmartAppMAC(byte[] aid,EV2ApplicationKeySettings ev2keysettings,
			MISmartApplicationSettings miSmartApplicationSettings,byte[] encKey, IKeyData keyData,KeyType keyType){
		
		if (aid == null) {
			throw new UsageException(
					"createApplication - appId == null");
		} else {
			if (aid.length != 3) {
				throw new UsageException(
						"createApplication - appId.lenght != 3");
			}
		}
		
		if (encKey.length != 32 ) {
			throw new UsageException(
					"generateMISmartAppMAC - EncKey.lenght != 32");
		}
		
				
		byte[] command =  utility.append((byte) 0xC9,new byte[][] { 
				  aid,
				  miSmartApplicationSettings.getDamSlotNo(),
				  new byte[] { miSmartApplicationSettings.getDamSlotVersion() },
				  miSmartApplicationSettings.getQuotaLimit(),
				  ev2keysettings.toByteArray(),
				  encKey });
		
		byte[] macT  = computeDamMac(command,keyData,keyType);
		
		return macT;
		
	}

	/**
	 * Same as the variant above, with ISO file ID and DF name between the key settings and encKey.
	 * It is checked with the same rules as createMISmartApplication.
	 */
	@Override
	public final byte[] generateMISmartAppMAC(byte[] aid,EV2ApplicationKeySettings ev2keysettings,
			MISmartApplicationSettings miSmartApplicationSettings,byte[] encKey, IKeyData keyData,KeyType keyType,byte[] iskfid, byte[] dfname){
		
		if (aid == null) {
			throw new UsageException(
					"createApplication - appId == null");
		} else {
			if (aid.length != 3) {
				throw new UsageException(
						"createApplication - appId.lenght != 3");
			}
		}
		
		if (encKey.length != 32 ) {
			throw new UsageException(
					"generateMISmartAppMAC - EncKey.lenght != 32");
		}
		
		if (ev2keysettings.isIsoFileIdentifierPresent() == false) {
			throw new UsageException(
					"Please enable ISO File ID setting in the EV1ApplicationKeySettings");	
		}
		
		if (iskfid == null) {
			throw new UsageException(
					"createMISmartApplication - isoFID == null");
		} else {
			if (iskfid.length != 2) {
				throw new UsageException(
						"createMISmartApplication - isoFID length must be 2 bytes.");
			}
		}
		if (dfname != null && dfname.length > 16) {
			throw new UsageException(
					"createMISmartApplication - dfName length must be less than or equal to 16 bytes.");
		}
		
		byte[] command =  utility.append((byte) 0xC9,new byte[][] { 
				  aid,
				  miSmartApplicationSettings.getDamSlotNo(),
				  new byte[] { miSmartApplicationSettings.getDamSlotVersion() },
				  miSmartApplicationSettings.getQuotaLimit(),
				  ev2keysettings.toByteArray(),
				  iskfid,dfname,
				  encKey });
		
		byte[] macT  = computeDamMac(command,keyData,keyType);
		
		return macT;
		
	}
	
	private byte[] computeDamMac(byte[] payload,IKeyData keyData,KeyType keyType){
		
		// the MAC computation resets the IV and session state, so they are restored afterwards
		
		byte[] effective_iv = iv;
		
		boolean effective_authenticated = authenticated;
		boolean effective_ev2Authenticated = ev2Authenticated;
		int effective_authKeyNo = authKeyNo;
		AuthType effective_authType = authType;
		
		// The session flags are cleared and authType set to Native for the duration of the MAC
		// computation.
		ev2Authenticated = false;
		authenticated = false;
		authType = AuthType.Native;
		
		modules.getLogger().log(LogLevel.DEBUG, "","DAM MAC Input: " + payload.length +" "+utility.dumpBytes(payload));
		
		byte[] rd_cmac = computeMacWithKey(payload,keyData,keyType == KeyType.AES128);

		// iv must be written back here, because computeMacWithKey leaves it as a fresh zero array.
		iv = effective_iv;
		authenticated = effective_authenticated;
		ev2Authenticated = effective_ev2Authenticated;
		authKeyNo = effective_authKeyNo;
		authType = effective_authType;
		
		return rd_cmac;
	}
	
	/**
	 * Transaction MAC files use their own command 0xCE: a copy of the file number followed by the
	 * serialised settings, sent plain. Every other file type goes to the base.
	 */
	@Override
	final void changeFileSettings2(byte[] fileNoByte,  FileSettings settings) {
		if(settings.mFileType == FileType.TransactionMac){			
			
			byte[] fileNo = Arrays.copyOf(fileNoByte, fileNoByte.length);
			byte[] cmd2 = utility.append(new byte[][]{
					fileNo,
					DESFireFile.Ev2TransactionMacFileSettings.toByteArray((Ev2TransactionMacFileSettings) settings)
			});
			
			ApduCommand ac = new ApduCommand((byte) 0xCE, cmd2,
					CommunicationType.Plain, commandSet);
			ApduResponse ar = new ApduResponse(CommunicationType.Plain, commandSet);
			exchangeApdus(ac, ar);
			ar.process();
		}else{
			super.changeFileSettings2(fileNoByte, settings);
		}	
	}

	@Override
	public final void createFile(int fileNo, FileSettings fileSettings) {
try{
		// File creation needs a selected application; with the secondary application active, the
		// file number gets bit 7.
		if(selectedAppId == 0){
			throw new UsageException("createFile - Please Select the Application");
		}
		
		if(secondaryActive == 1){
			fileNo = (byte) (fileNo | (1 << 7));
		} 
		
		super.createFile(fileNo, fileSettings);
	
	}catch(ArrayIndexOutOfBoundsException e){
		throw new InvalidResponseLengthException("Incomplete response received from PICC.");
	}
	}

	@Override
	public final void createFile(int fileNo, byte[] isoFileId, FileSettings fileSettings) {

		try{
		if(selectedAppId == 0){
			throw new UsageException("createFile - Please Select the Application");
		}

		if(secondaryActive == 1){
			fileNo = (byte) (fileNo | (1 << 7));
		} 

		super.createFile(fileNo, isoFileId, fileSettings);

		}catch(ArrayIndexOutOfBoundsException e){
			throw new InvalidResponseLengthException("Incomplete response received from PICC.");
		}
	}

	/**
	 * Applies only while EV2-authenticated. The listed codes are MACed and 0x51 is enciphered; any
	 * other code, and any code before EV2 authentication, follows the base rules.
	 */
	@Override
	final CommunicationType getCommunicationType(byte cmdCode) {
		if (ev2Authenticated) {
			switch (cmdCode) {
			// commands that are MACed in EV2 secure messaging
			case (byte) 0xC0:
			case (byte) 0xC1:
			case (byte) 0xCA:
			case (byte) 0xCB:
			case (byte) 0xCC:
			case (byte) 0xCD:
			case (byte) 0xDA:
			case (byte) 0xDF:
			case (byte) 0xF5:
			case (byte) 0xFC:
			case (byte) 0x45:
			case (byte) 0x64:
			case (byte) 0x6A:
				return CommunicationType.MACed;

			case (byte) 0x51:
				return CommunicationType.Enciphered;

			default:
				break;
			}
		}
		return super.getCommunicationType(cmdCode);
	}

	@Override
	public final FileSettings getFileSettings(int fileNo) {
		if(selectedAppId == 0){
			throw new UsageException("getFileSettings - Please Select the Application");
		}else{
		
			if(secondaryActive == 1){
				fileNo = (byte) (fileNo | (1 << 7));
			} 
			
			return super.getFileSettings(fileNo);
		}
	}
	
	/**
	 * 0x8B, 0x8D, 0xAB and 0xAD are the codes mapFileCommandCode produces for older cards. They
	 * are mapped back to 0x3B, 0x3D, 0xBB and 0xBD to look up the base rule.
	 */
	@Override
	final CommunicationType getFileCommunicationType(FileSettings fs, byte cmdCode) {
	
		CommunicationType ct = null;
		switch (cmdCode){

		case (byte) 0x8B:
			ct = super.getFileCommunicationType(fs, (byte) 0x3B);
			break;
		case (byte) 0x8D:
			ct = super.getFileCommunicationType(fs, (byte) 0x3D);
			break;
		case (byte) 0xAB:
			ct = super.getFileCommunicationType(fs, (byte) 0xBB);
			break;
		case (byte) 0xAD:
			ct = super.getFileCommunicationType(fs, (byte) 0xBD);
			break;
			
		case (byte) 0xBA:
		case (byte) 0xC8:
		case (byte) 0xDB:

			// For 0xBA, 0xC8 and 0xDB, a file whose read-write access is 0x0E is Plain and any
			// other file uses its own comm type. Both branches give the same result whether or not
			// the session is authenticated.
			if (authenticated) {
				if(fs.mReadWriteAccess == 0x0E){
					ct = CommunicationType.Plain;
				}else{
					ct  = fs.mCommType;
				}
			} else {
				if(fs.mReadWriteAccess == 0x0E){
					ct = CommunicationType.Plain;
				}else{
					ct  = fs.mCommType;
				}
			}
			break;
		
		default:
			ct = super.getFileCommunicationType(fs, cmdCode);
			
		}	
		return ct;	
	}
	
	@Override
	public final DelegatedInfo getDelegatedInfo(short queryCtrl){
		try{
		ApduCommand ac = null;
		ApduResponse ar = null;
		
		// Native authentication and sessions without EV2 send the query plain; only an EV2 session
		// sends it MACed.
		if(authType == AuthType.Native){
			ac = new ApduCommand((byte) 0x69,null,utility.intToBytes(queryCtrl, 2), 
					CommunicationType.Plain, commandSet);


			ar = new ApduResponse(CommunicationType.Plain, commandSet);

		}else{
			if(ev2Authenticated){

				ac = new ApduCommand((byte) 0x69,utility.intToBytes(queryCtrl, 2), CommunicationType.MACed, commandSet);


				ar = new ApduResponse(CommunicationType.MACed, commandSet);
			}else{
				ac = new ApduCommand((byte) 0x69,utility.intToBytes(queryCtrl, 2), CommunicationType.Plain, commandSet);


				ar = new ApduResponse(CommunicationType.Plain, commandSet);
			}

		}		
		exchangeApdus(ac, ar);
		
		processResponse(ar);
		byte[] data = ar.data;

		// Response layout: byte 0, bytes 1–2, bytes 3–4 and bytes 5–7. A payload shorter than 8
		// bytes is reported as InvalidResponseLengthException.
		return new DelegatedInfo(data[0], (short)utility.bytesToInt(new byte[]{data[1],data[2]}), (short)utility.bytesToInt(new byte[]{data[3],data[4]}), utility.bytesToInt(new byte[]{data[5],data[6],data[7]}));
		}catch(ArrayIndexOutOfBoundsException e){
			throw new InvalidResponseLengthException("Incomplete response received from PICC.");
		}

	}

	@Override
	public final void selectApplication(int aid) {		
		// A single-ID selection drops EV2 authentication and any secondary application before the
		// base selects.
		ev2Authenticated = false;
		secondaryAppId = 0;
		secondaryActive = 0;
		super.selectApplication(aid);	
	}
	
	@Override
	public final void selectApplication(int appId, int secondary_Aid) {
		try{
		// Both IDs must fit in 3 bytes (at most 0xFFFFFF) and are sent as two 3-byte fields.
		if (appId > 0xffffff || secondary_Aid > 0xffffff) {
			throw new UsageException(
					"selectApplication - application IDS has to be a 3 byte value");
		}

		ApduCommand ac = new ApduCommand((byte) 0x5A, utility
				.intToBytes(appId, 3), utility.intToBytes(secondary_Aid, 3),
				CommunicationType.Plain, commandSet);
		ApduResponse ar = new ApduResponse(CommunicationType.Plain, commandSet);
		
		exchangeApdus(ac, ar);		
				
		// Only the status words are checked; the response data is not used.
		checkStatusWords(new byte[]{ar.sw1,ar.sw2});
		// On success both IDs are recorded, the secondary starts inactive and all authentication
		// is cleared. activateSecondaryApplication and a new authentication must follow before
		// secure commands.
		selectedAppId = appId;
		secondaryAppId = secondary_Aid;
		secondaryActive = 0;
		ev2Authenticated = false;
		authenticated = false;
		modules.getLogger().log(LogLevel.DEBUG, "", "selectApplication RESULT : SUCCESS");
		}catch(ArrayIndexOutOfBoundsException e){
			throw new InvalidResponseLengthException("Incomplete response received from PICC.");
		}

	}
	
	@Override
	public final boolean activateSecondaryApplication(){
		boolean success = false;
		
		// Returns false and changes nothing when no secondary ID was selected.
		if(secondaryAppId != 0){
			success = true;
			secondaryActive = 1;
		}
		
		return success;
	}
	
	@Override
	public final boolean deActivateSecondaryApplication(){
		boolean success = false;		
		if(secondaryAppId != 0){
			success = true;
			secondaryActive = 0;
		}
		return success;
	}
	
	@Override
	public final byte[] readData(int fileNo, int offset, int len){
		
		// Pattern used by each data and value method below: with an application selected and the
		// secondary active, bit 7 is ORed into the file number before delegating, so file 5 goes
		// out as 0x85.
		if(selectedAppId != 0 && secondaryActive == 1){
			fileNo = (byte) (fileNo | (1 << 7));
		}
		
		return super.readData(fileNo, offset, len);		
	}
	
	@Override
	public final byte[] readData(int fileNo, int offset, int len,
			CommunicationType commType, int commSettings) {		
		
		if(selectedAppId != 0 && secondaryActive == 1){
			fileNo = (byte) (fileNo | (1 << 7));
		}
		
		return super.readData(fileNo, offset, len, commType, commSettings);
	}
	
	@Override
	public final void writeData(int fileNo, int offset, byte[] data){		
		if(selectedAppId != 0 && secondaryActive == 1){
			fileNo = (byte) (fileNo | (1 << 7));
		}		
		super.writeData(fileNo, offset, data);
	}
	
	@Override
	public final void writeData(int fileNo, int offset, byte[] data,
			CommunicationType commType) {
		
		if(selectedAppId != 0 && secondaryActive == 1){
			fileNo = (byte) (fileNo | (1 << 7));
		}
		super.writeData(fileNo, offset, data,commType);
	}
	
	@Override
	public final int getValue(int fileNo){		
		if(selectedAppId != 0 && secondaryActive == 1){
			fileNo = (byte) (fileNo | (1 << 7));
		}
		return super.getValue(fileNo);				
	}
	
	@Override
	public final int getValue(int fileNo, CommunicationType commType) {
		
		if(selectedAppId != 0 && secondaryActive == 1){
			fileNo = (byte) (fileNo | (1 << 7));
		}
		
		return super.getValue(fileNo, commType);
	}
	
	@Override
	public final void credit(int fileNo, int value) {
		
		if(selectedAppId != 0 && secondaryActive == 1){
			fileNo = (byte) (fileNo | (1 << 7));
		}
		
		super.credit(fileNo, value);
	}
	
	@Override
	public final void credit(int fileNo, int value, CommunicationType commType) {
		
		if(selectedAppId != 0 && secondaryActive == 1){
			fileNo = (byte) (fileNo | (1 << 7));
		}
		
		super.credit(fileNo, value,commType);
	}
	
	@Override
	public final void debit(int fileNo, int value) {
		
		if(selectedAppId != 0 && secondaryActive == 1){
			fileNo = (byte) (fileNo | (1 << 7));
		}
		
		super.debit(fileNo, value);
	}
	
	@Override
	public final void debit(int fileNo, int value, CommunicationType commType) {
		
		if(selectedAppId != 0 && secondaryActive == 1){
			fileNo = (byte) (fileNo | (1 << 7));
		}
		
		super.debit(fileNo, value, commType);
	}
	
	@Override
	public final void limitedCredit(int fileNo, int value) {
		
		if(selectedAppId != 0 && secondaryActive == 1){
			fileNo = (byte) (fileNo | (1 << 7));
		}
		
		super.limitedCredit(fileNo, value);
	}
	
	@Override
	public final void limitedCredit(int fileNo, int value,
			CommunicationType commType) {
		
		if(selectedAppId != 0 && secondaryActive == 1){
			fileNo = (byte) (fileNo | (1 << 7));
		}
		
		super.limitedCredit(fileNo, value, commType);
	}
	
	@Override
	public final byte[] readRecords(int fileNo, int recNo, int numRecs,
			int recSize, CommunicationType commType, int commSettings) {
		
		if(selectedAppId != 0 && secondaryActive == 1){
			fileNo = (byte) (fileNo | (1 << 7));
		}
		
		return super.readRecords(fileNo, recNo, numRecs, recSize, commType, commSettings);		
	}
	
	@Override
	public final byte[] readRecords(int fileNo, int recNo, int len){
		
		if(selectedAppId != 0 && secondaryActive == 1){
			fileNo = (byte) (fileNo | (1 << 7));
		}
		
		return super.readRecords(fileNo, recNo, len);
	}
	
	@Override
	public final void writeRecord(int fileNo, int offset, byte[] data,
			CommunicationType commType) {
		
		if(selectedAppId != 0 && secondaryActive == 1){
			fileNo = (byte) (fileNo | (1 << 7));
		}
		
		super.writeRecord(fileNo, offset, data,commType);		
	}
	
	@Override
	public final void writeRecord(int fileNo, int offset, byte[] data) {
		
		if(selectedAppId != 0 && secondaryActive == 1){
			fileNo = (byte) (fileNo | (1 << 7));
		}
		
		super.writeRecord(fileNo, offset, data);
	}
	
	@Override
	public final void clearRecordFile(int fileNo) {
		
		if(selectedAppId != 0 && secondaryActive == 1){
			fileNo = (byte) (fileNo | (1 << 7));
		}
		
		super.clearRecordFile(fileNo);
	}
	
	@Override
	public final void clearRecordFile(int fileNo, CommunicationType commSet) {
		
		if(selectedAppId != 0 && secondaryActive == 1){
			fileNo = (byte) (fileNo | (1 << 7));
		}
		
		super.clearRecordFile(fileNo, commSet);
	}
	
	@Override
	public final void isoSelectFileEFunderDF(byte[] fileNo){
// ISO 7816-4 commands are refused while EV2-authenticated; otherwise they go to the base
// unchanged. The same guard appears in each ISO method below.
if(ev2Authenticated){
		throw new UsageException("ISO/IEC 7816-4 Commands are Not Supported in EV2 Secure Mode");
	}
	
	super.isoSelectFileEFunderDF(fileNo);
	} 

	@Override
	public final void isoSelectMasterFile(){
		if(ev2Authenticated){
			throw new UsageException("ISO/IEC 7816-4 Commands are Not Supported in EV2 Secure Mode");
		}
		
		super.isoSelectMasterFile();		
	}

	@Override
	public final void isoSelectFile(byte[] isoDFName, byte option){
if(ev2Authenticated){
		throw new UsageException("ISO/IEC 7816-4 Commands are Not Supported in EV2 Secure Mode");
	}
	
	super.isoSelectFile(isoDFName, option);
	} 
		
	@Override
	public final byte[] isoReadBinary(int offset, int len){
		if(ev2Authenticated){
			throw new UsageException("ISO/IEC 7816-4 Commands are Not Supported in EV2 Secure Mode");
		}
		
		return super.isoReadBinary(offset, len);
	}
	
	
	@Override
	public final byte[] isoReadBinary(byte[] fileNo, int offset, int len){
		if(ev2Authenticated){
			throw new UsageException("ISO/IEC 7816-4 Commands are Not Supported in EV2 Secure Mode");
		}
		
		return super.isoReadBinary(fileNo, offset, len);
	}
	
	@Override
	public final void isoUpdateBinary(byte[] fileNo, int offset, byte[] data){
		
		if(ev2Authenticated){
			throw new UsageException("ISO/IEC 7816-4 Commands are Not Supported in EV2 Secure Mode");
		}
		
		super.isoUpdateBinary(fileNo, offset, data);
	}	
	
	@Override
	public final byte[] isoReadRecords(byte recNo, byte option, int size){
		if(ev2Authenticated){
			throw new UsageException("ISO/IEC 7816-4 Commands are Not Supported in EV2 Secure Mode");
		}
		
		return super.isoReadRecords(recNo, option, size);
	}
	
	@Override
	public final void isoAppendRecord(byte fileNo, byte commSet, byte[] data){
		if(ev2Authenticated){
			throw new UsageException("ISO/IEC 7816-4 Commands are Not Supported in EV2 Secure Mode");
		}
		
		super.isoAppendRecord(fileNo, commSet, data);
	}

	
	/**
	 * Returns to a fresh state: no application or secondary, native authentication type and
	 * command set, and no IV, TI or command and response IVs. It is called after PICC master-key
	 * authentication and on an RndA mismatch. keyData and sessionKeyData are not cleared here.
	 */
	private void resetSessionState(){	
		selectedAppId = 0;
		secondaryAppId = 0;
		secondaryActive = 0;
		authType = AuthType.Native;
		authKeyNo = 0;
		iv = null;
		authenticated = false;
		commandSet = CommandSet.Native;
		ev2Authenticated = false;
		commandCounter = 0;
		transactionId = null;
		commandIv = null;
		responseIv = null;
	}
	
	@Override
	public final boolean doAsymmetricOriginalityCheck(byte[] signature){
		boolean isSignatureVerified = false;	
		modules.getLogger().log(LogLevel.DEBUG, "", "doOriginalityCheck...");
		//Read Signature
		byte[] sig = readSignature();
		IAsymmetricCryptoGram ecdsaCryptoGram = modules.getCrypto().getECDSASecp224CryptoGram();		

		byte radix = originalityData[28];

		int size = 114 - (radix * 4);

		byte[] truncatedPublicKey = originalityData;

		
		byte[] strPkBytes = new byte[size];
		int last = size - 1;
		
		int k = 3 - (radix * 2);
		int res = 48 - (radix * 3);

		// rebuild the public key string from the stored differences
		int i = 0;
		while (true) {
			strPkBytes[i] = (byte) res;
			if (i == last) {
				break;
			}
			++k;
			res  = res - truncatedPublicKey[k];
			i++;
		}

		String pkBytes = (new String(strPkBytes,0)).intern();
		
		String datastring = null;
		//Signature Verification
		boolean result = ecdsaCryptoGram.verifySignature(pkBytes, sig, signature);
		
		if (!result) {
			datastring = "Signature can't verified";				
		} else {
			datastring = "signature verified with Examplecorp Public key";
			isSignatureVerified  = true;
		}		
		
		modules.getLogger().log(LogLevel.DEBUG, "", "doOriginalityCheck RESULT: verified"+datastring);
		
		return isSignatureVerified;		
	}
	
	@Override
	public final byte[] readSignature(){ 
		// Sends 0x3C with argument 0x00 in plain mode and returns the processed payload as it is.
		ApduCommand ac = new ApduCommand((byte) 0x3C, new byte[]{
				(byte) 0x00}, CommunicationType.Plain, commandSet);
		
		ApduResponse ar = new ApduResponse(CommunicationType.Plain, commandSet);
	
		exchangeApdus(ac, ar);

		ar.process();

		byte[] data  = ar.data;

		return data;
	}
	
	@Override
	final byte mapFileCommandCode(byte cmdCode) {
		// For cards whose cardVersion is below ev2Version, five file command codes are rewritten
		// to their older forms and every other code passes through. Newer cards use the base
		// mapping.
		if(cardVersion < ev2Version){
			switch(cmdCode){
			case (byte) 0xBB:
				cmdCode = (byte) 0xAB;		
				break;
			case (byte) 0xBD:
				cmdCode = (byte) 0xAD;	
				break;
			case (byte) 0xDB:
				cmdCode = (byte) 0xBA;	
				break;
			case (byte) 0x3B:
				cmdCode = (byte) 0x8B;	
				break;	
			case (byte) 0x3D:
				cmdCode = (byte) 0x8D;	
				break;
			default:
				break;
			}
			
		}else{
			cmdCode = super.mapFileCommandCode(cmdCode);
		}
		
		return cmdCode;
	}
	
		
	/**
	 * Under EV2 the 16-byte CMAC is cut to its 8 odd-indexed bytes. Otherwise the full CMAC is
	 * used, except in AES sessions, which keep its first 8 bytes.
	 */
	private byte[] computeMacTruncated(byte[] cmdText) {
		byte[] cmac = null;
		if (this.ev2Authenticated == true) {
			byte[] rd = computeCmac(cmdText);
			// To Truncate Odd Bytes
			int j = 0;
			// i advances twice per pass, so bytes 1, 3, 5 … 15 move to positions 0..7. A CMAC 00
			// 11 22 33 … EE FF becomes 11 33 55 77 99 BB DD FF.
			for (int i = 1; i < 16; i++) {
				rd[j] = rd[i];
				i++;
				j++;
			}
			cmac = Arrays.copyOfRange(rd, 0, 8);
		} else {
			cmac = computeCmac(cmdText);
			//to truncate for First Authentication
			if (authType == AuthType.AES) {
				cmac = Arrays.copyOfRange(cmac, 0, 8);
			}
		}
		return cmac;
	}
	
	@Override
	final byte[] computeRequestMac(ApduCommand ac) {
		// apdu commands in MAC communication are augmented with a truncated MAC
		// of the header+data
		byte[] cmdText = null;
		byte[] backupCmdData = ac.data;
		
		switch (authType) {
		case AES:
			// Under EV2 AES the MAC input is command byte, counter, TI, then parameters and data.
			// In native framing that is the header after its first byte; in ISO framing it is the
			// header after its first five bytes.
			if (this.ev2Authenticated == true) {
				if (ac.commandSet == CommandSet.Native) {
					// A bare one-byte command with no data MACs only its code, counter and TI.
					if (ac.header.length == 1 && ac.data == null) {
						cmdText = utility.append(ac.getCommandByte(), new byte[][]{
								utility.intToBytes(this.commandCounter, 2),
								this.transactionId});
					} else {
						cmdText = utility.append(ac.getCommandByte(), new byte[][]{
								utility.intToBytes(this.commandCounter, 2),
								this.transactionId,
								Arrays.copyOfRange(ac.header, 1, ac.header.length),
								ac.data});
					}
					modules.getLogger().log(LogLevel.DEBUG, "",
							"Mac Input Data.." + cmdText.length + " " + utility.dumpBytes(cmdText));
					cmdText = computeMacTruncated(cmdText);
				} else {
					if (ac.header.length > 5 && ac.commandSet == CommandSet.ISO) {
						cmdText = computeMacTruncated(utility.append(ac.getCommandByte(), new byte[][]{
								utility.intToBytes(this.commandCounter, 2),
								this.transactionId,
								Arrays.copyOfRange(ac.header, 5, ac.header.length),
								ac.data}));
					} else {
						if (ac.header.length <= 5 && ac.commandSet == CommandSet.ISO) {
							cmdText = computeMacTruncated(utility.append(ac.getCommandByte(), new byte[][]{
									utility.intToBytes(this.commandCounter, 2),
									this.transactionId,
									ac.data}));
						}
					}
				}
				// ac.data is restored from the reference taken on entry before the case ends.
				ac.data = backupCmdData;
				break;
			}
		// An AES session without EV2 falls through from the AES case into default and uses the
		// base MAC.
		default:
			cmdText = super.computeRequestMac(ac);
			break;
			
		}
		return cmdText;
	}
	
	@Override
	final boolean verifyResponseMac(ApduResponse response) {
		// message authentication and verification of a verification using the current session key
		boolean result = false;
		
		if (response != null) {
			switch (authType) {
			case Native:
			case ISO:
				result = super.verifyResponseMac(response);
				break;

			case AES:
				// Fewer than 8 data bytes cannot carry the truncated MAC, so verification fails at
				// once in AES mode.
				if (response.data.length < 8) {
					// too short to carry the MAC, so it can't be verified
					result = false;
				} else {
					if (this.ev2Authenticated == true) {
						// Under EV2 the last 8 bytes are the MAC, recomputed over sw2, counter, TI
						// and the remaining data. On a match the MAC is stripped from
						// response.data; on a mismatch the result stays false and the data is left
						// unchanged.
						byte[] responseMac = Arrays.copyOfRange(response.data,
								response.data.length - 8, response.data.length);
						byte[] compute_mac = computeMacTruncated(utility.append(response.sw2,
								new byte[][]{
										utility.intToBytes(this.commandCounter, 2),
										this.transactionId,
										Arrays.copyOfRange(response.data, 0,
												response.data.length - 8)}));
						// Verify Engine
						if (Arrays.equals(compute_mac, responseMac) == true) {
							byte[] resp_Wo_Mac = Arrays.copyOfRange(
									response.data,
									0,
									response.data.length - compute_mac.length);
							response.data = resp_Wo_Mac;
							result = true;// Since Right MAC
						}
					} else {
						result = super.verifyResponseMac(response);
					}
				}
				break;

			default:
				result = super.verifyResponseMac(response);
				break;
			} 
		}
		return result;
	}
	
	@Override
	final void encryptRequest(ApduCommand ac) {
		// ISO-framed commands whose first header byte is not 0x90 are only logged and go out
		// without encipherment.
		if (ac.commandSet == CommandSet.ISO && ac.header[0] != (byte)0x90) {
			modules.getLogger().log(LogLevel.DEBUG,"","Encryption not in ISO command set supported");
		}else{
			switch(authType){
			
			case AES:
				if(this.ev2Authenticated == true){
					// EV2 pads every enciphered payload, a full 0x80 block when it is already aligned
					ac.data = padData(ac.data);
					// If padding yields no data, only the MAC tail is set; otherwise the padded
					// data is enciphered first and the MAC is computed over the enciphered form.
					if (ac.data == null) {
						ac.tail = computeRequestMac(ac);
						return;
					} else {
						ac.data = encipher(ac.data);
						ac.tail = computeRequestMac(ac);
						return;
					}
				}
				break;
			default:
				break;
			}
			super.encryptRequest(ac);
		}
	}
	
	
	//Computes a truncated MAC with the given key and restores the current keys afterwards
	private byte[] computeMacWithKey(byte[] message, IKeyData key, boolean isAES){	
		
		if (isAES) {
			iv = new byte[16];
		} else {
			iv = new byte[8];
		}
		Arrays.fill(iv, (byte)0x00);
		
		IKeyData currkey = this.keyData;
		IKeyData effectiveSessionKeyData = sessionKeyData ;
		sessionKeyData = key;
		this.keyData = key;
		
		byte[] rd = null;
		
		if (isAES) {
			iv = new byte[16];
			Arrays.fill(iv, (byte)0x00);
			rd = this.crypto.getCMAC(keyData, message);
		} else {
			rd = this.nistCryptoGram.getNISTCMAC(keyData, message, iv);
		}
		
		// For AES the odd-indexed bytes are kept, as in computeMacTruncated; for other types the
		// first 8 bytes of the CMAC are returned directly.
		if (isAES) {
			// We need only Odd Bytes
			int j = 0;
			for (int i = 1; i < 16; i++) {
				rd[j] = rd[i];
				i++;
				j++;
			}
		}
		// keyData and sessionKeyData are restored, but iv keeps the zero array set above. Callers
		// that need the previous IV must restore it themselves, as computeDamMac does.
		byte[] response = Arrays.copyOfRange(rd, 0, 8);				
		keyData = currkey;
		sessionKeyData =  effectiveSessionKeyData ;
		
		return response;
	}

	@Override
	public final byte[] generateEncryptedMISmartAppDefaultKey(IKeyData key,KeyType keyType, byte[] smartAppKEY, byte keyVersion){
		
		// This local keyData hides the field of the same name, hence this.keyData below.
		byte[] keyData = utility.append(smartAppKEY,keyVersion);
		
		//randomly generated 7 bytes are used to encrypt data		
		byte[] padKey = random.generateRandom(7);
		// generate 32 bytes key data
		byte[] data = new byte[32];
		Arrays.fill(data, (byte)0x00);
		byte[] temp = utility.append(new byte[][] { padKey, keyData });
		
		System.arraycopy(temp, 0, data, 0, temp.length);
		
		byte[] effective_iv = new byte[0];
		IKeyData effective_keyData = null;
		IKeyData effective_sessionKeyData = null;
		boolean effective_authenticated = false;
		boolean effective_ev2Authenticated = false;
		int effective_authKeyNo = -1;
		AuthType effective_authType = AuthType.Native;
		
		// Session fields are saved, and restored below, only when a session is authenticated.
		// Without one, keyData and iv keep the values set in this method.
		if(authenticated || ev2Authenticated){
			effective_iv = Arrays.copyOfRange(iv, 0, iv.length);
			effective_keyData = this.keyData;
			effective_authenticated = this.authenticated;
			effective_ev2Authenticated = this.ev2Authenticated;
			effective_authKeyNo = this.authKeyNo;
			effective_authType = this.authType;
			effective_sessionKeyData = sessionKeyData;
		}
		
		if(keyType == KeyType.AES128){
			iv = new byte[16];
		}else{
			iv = new byte[8];
		}
		
		Arrays.fill(iv, (byte)0x00);
		
		this.keyData = key;
		
		modules.getLogger().log(LogLevel.DEBUG, "","DAM ENCK Input: Length "+data.length);
		
		byte[] rd  = data;
		// the cipher follows the key's type, not the session's
		switch(keyType == KeyType.AES128 ? AuthType.AES : authType == AuthType.AES ? AuthType.Native : authType){
		case AES:
			rd = super.cryptAes(data, CryptMode.ENCRYPT);
			break;
		case Native:
			rd = super.cryptNative(data, CryptMode.ENCRYPT);
			break;
		case ISO:
			rd = super.cryptIso(data, CryptMode.ENCRYPT);
			break;
		default:				
			break;
		}
		if(authenticated || ev2Authenticated){
			iv = Arrays.copyOfRange(effective_iv, 0, effective_iv.length);
			this.keyData = effective_keyData;
			this.authenticated = effective_authenticated;
			this.authKeyNo = effective_authKeyNo;
			this.authType = effective_authType;
			this.ev2Authenticated = effective_ev2Authenticated;	
			sessionKeyData = effective_sessionKeyData;
		}
		
		return rd;
	}

	@Override
	public final void changePICCKeys(int kNo, KeyType keyType, byte[] currKey,byte[] newKey, byte newKeyVersion) {		
		
		// selectedAppId becomes -1 before delegating. The selectedAppId == 0 checks in this class,
		// such as the PICC-level branches of adjustKeyNo, therefore treat the card as having an
		// application selected. The -1 remains after the call.
		selectedAppId = -1;	
		this.changeKey(kNo, keyType, currKey, newKey, newKeyVersion);
	}
}
