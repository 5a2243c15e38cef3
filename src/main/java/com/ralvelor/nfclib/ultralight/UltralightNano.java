package com.ralvelor.nfclib.ultralight;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.InvalidArgumentException;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.interfaces.ILogger;

import java.util.Arrays;

/**  
 * Provides the operations available on the UltraLightNano Tag type.
 */

public class UltralightNano extends Ultralight implements IUltralightNano{
	
	private static final byte[] signatureTable = new byte[]
	{
			42, 90, 14, 20, -4, -5, 9, -9, 6, 0, -47, -2, 1, -1, 46, -47, 44, 0, -41, 46,
			-49, 51, -3, 0, -48, 50, -49, 3, 44, 0, 2, -5, -1, -40, 41, 6, -5, 2, 
			-1, 2, -49, 52, 0, -6, 6, -7, -45, 53, -1, -6, 5, -7, 7, -52, 5, -5,
			52, -1, 1, 0, -4, -43, 40, 3, 0, 5, -3, -46, 42,
	};
	private static int keyLength = 33;
	private static final byte[] version40Pf17 = {0x00, 0x04, 0x03, 0x01, 0x02, 0x00, 0x0B, 0x03 };	
	private static final byte[] version40Pf50 = {0x00, 0x04, 0x03, 0x02, 0x02, 0x00, 0x0B, 0x03 };
	private static final byte[] version48Pf17 = {0x00, 0x04, 0x03, 0x01, 0x03, 0x00, 0x0B, 0x03 };
	private static final byte[] version48Pf50 = {0x00, 0x04, 0x03, 0x02, 0x03, 0x00, 0x0B, 0x03 };
	
	private int flags = 0;
	
	
	/**
	 * The constructor talks to the card. It reads the version, then closes the reader if it is
	 * still connected, so the caller must reconnect before the next command.
	 */
	UltralightNano(CustomModules customModules) {		
		super(customModules);

		// This check runs after super(customModules), so it only applies if the superclass
		// constructor accepts null.
		if(customModules == null){
			throw new IllegalArgumentException("customModule is null!");
		}
		this.customModules = customModules;
		byte[] version = getVersion();
		
		if(getReader().isConnected()){
			getReader().close();
		}
		
		// The 17pF and 50pF variants differ only in byte 3 of the version. Byte 4 selects the
		// memory size: 0x02 for 40 bytes and 0x03 for 48 bytes.
		if(Arrays.equals(version, version40Pf17) || Arrays.equals(version, version40Pf50)){			
			cardType = CardType.UltralightNano_40;
			startPage = 0;
			lastReadablePage = 13;
			firstWritablePage = 2;
			lastWritablePage = 13;
			firstUserPage = 4;
			lastUserPage = 13;
			// The 40-byte variant has 14 pages of 4 bytes, 0 to 13, giving 56 bytes in total. User
			// pages 4 to 13 give 10 × 4 = 40 bytes.
			totalMemory = 56;
			userMemory = 40;
			if(version[4]==0x02){
				deliveryType = "MF0UN00";
			} 
		}else if (Arrays.equals(version, version48Pf17) || Arrays.equals(version, version48Pf50)){
			cardType = CardType.UltralightNano_48;			
			startPage = 0;
			lastReadablePage = 15;
			firstWritablePage = 2;
			lastWritablePage = 15;
			firstUserPage = 4;
			lastUserPage = 15;
			// The 48-byte variant has 16 pages, 0 to 15, giving 64 bytes. User pages 4 to 15 give
			// 12 × 4 = 48 bytes.
			totalMemory = 64;
			userMemory = 48;
			if(version[4]==0x03){
				deliveryType = "MF0UN10";
			}
			
		}else{
			// Any other version response, including a null one, rejects construction, so an
			// UltralightNano object always has a known layout.
			throw new NxpNfcLibException("Unknown UltraLight Nano Tag Type");			
		}
		
	}
	/**
	 * Verifies the ECC signature of the UltraLight Tag's UID using the default public-key.
	 */
	@Override
	public boolean doOriginalityCheck() {
		// the default public key is stored encoded in signatureTable and decoded here
		int num = signatureTable[9];
		int offset = signatureTable[13] + 4;
		int keyTextLength = num * 3 + 66;
		byte[] keyText = new byte[keyTextLength];
		int value = num * 3 + 48;
		int i = 0;
		while (true)
		{
			offset++;
			keyText[i] = (byte) value;
			if (i == keyTextLength - 1)
			{
				break;
			}
			i++;
			value = value - signatureTable[offset];
		}
		return doOriginalityCheck(new String(keyText, 0).intern());	
	}
	
	/**
	 * Verifies the ECC signature of the UltraLight Tag's UID using the given public-key.
	 * @param publicKey: the public-key as hex string
	 */
	@Override
	public boolean doOriginalityCheck(String publicKey) {
		
		 // The key is a hex string with two characters per byte, so a 33-byte key needs 66
		 // characters. An odd length is rounded down by the integer division.
		 if(keyLength != publicKey.length()/2)
			 throw new InvalidArgumentException("Key length Should be 33 bytes");
		 customModules.getLogger().log(ILogger.LogLevel.DEBUG, "Ultralight NANO"	, "doOriginalityCheck..."	);
		 String msg = "Signature can't verified";
		 boolean ecdsaVerify = false;
		 try{
			byte[] signature = readSignature();
			byte[] uid = getUID();
		 	ecdsaVerify  =  customModules.getCrypto().getECDSASecp128CryptoGram().verifySignature(publicKey, signature, uid);
		 	if(ecdsaVerify) {
		 		msg =  "signature verified" + " with NXP Public key";
		 	}
		 } catch (NxpNfcLibException e) 
		 {
			 msg = "Tag does not support Read Signature command";
		 }
		customModules.getLogger().log(ILogger.LogLevel.DEBUG, "Ultralight NANO" , "doOriginalityCheck RESULT: verified"+ msg);
		return ecdsaVerify;
	}
	
	/**
	 * Verifies the ECC signature of the UltraLight Tag's UID using the given public-key.
	 * @param publicKey: the public-key bytes
	 */
	@Override
	public boolean doOriginalityCheck(byte[] publicKey) {
		
		if(keyLength != publicKey.length)
			throw new InvalidArgumentException("Key length Should be "+keyLength +" bytes");
		
		// The bytes are converted to an unseparated hex string so they go through the same length
		// check and verification path as the string overload.
		String publicKeyString = CustomModules.getUtility().dumpHex(publicKey, "", "");
		return doOriginalityCheck(publicKeyString);
	}
	
	/**
	 * Reads the signature from the UltraLight Tag. The signature is used to validate
     * that the UID of the Tag is originally signed.
	 */
	@Override
	public byte[] readSignature() {
		// 0x3C is READ_SIG with address 0.
		return customModules.getTransceive().apduExchange(CustomModules.getUtility().append((byte) 0x3C, (byte) 0x00));
	}
	
	/**
	 * Write the 32-byte signature of the card UID, four bytes per command.
	 */
	@Override
	public void writeSignature(byte[] signature) {
		customModules.getLogger().log(ILogger.LogLevel.DEBUG, "Ultralight NANO"	, "write PARAMETERS: signature: "+CustomModules.getUtility().dumpBytes(signature));
		
		// The signature must be exactly 32 bytes. It is sent as 8 chunks of 4 bytes.
		if(signature==null || signature.length != 32)
			throw new InvalidArgumentException("Data length Should be 4 bytes");				
		byte[] sign;
		
		for (int i = 0; i < 8; i++) {
			// For chunk i, the byte range is 4i up to 4i+4. For example, i = 3 covers bytes 12 to
			// 15.
			sign = Arrays.copyOfRange(signature, i<<2, (i<<2) +4);
			// Each command is 0xA9, then the chunk index i from 0 to 7, then 4 data bytes, 6 bytes
			// in total.
			sign = CustomModules.getUtility().append(	new byte[][]{new byte[]{(byte) 0xA9, (byte)i}, sign});
			customModules.getLogger().log(ILogger.LogLevel.DEBUG, "Ultralight NANO"	,  CustomModules.getUtility().dumpBytes(sign));
			// Chunks are sent in order with no rollback, so a failure partway through leaves the
			// earlier chunks already written.
			customModules.getTransceive().apduExchange(sign);
			customModules.getLogger().log(ILogger.LogLevel.DEBUG, "Ultralight NANO"	, "write RESULT: SUCCESS ");
		}		
	}
	
	
	/**
	 * Lock the signature of Ultra Light Nano tag so that it cannot be written.
	 * <br> Types of locks are :<br>
	 * [{@link LockSignatureType#Unlock} ]<br>
	 * [{@link LockSignatureType#Lock}]<br> 
	 * [{@link LockSignatureType#Permanentlylock}]<br>  	 
	 * @param lockState the lock state to set
	 */
	@Override
	public void lockSignature(LockSignatureType lockState) {
		
		customModules.getLogger().log(ILogger.LogLevel.DEBUG, "Ultralight NANO", "write PARAMETERS: signature: " + lockState);
		// The lock command is 0xAC followed by the enum's byte value: 0, 1 or 2.
		customModules.getTransceive().apduExchange(CustomModules.getUtility().append((byte) 0xAC, lockState.value));
		customModules.getLogger().log(ILogger.LogLevel.DEBUG, "Ultralight NANO"	, "write RESULT: SUCCESS ");
	}
	
	/**
	 * Reads the version information of the tag.
	 */
	@Override
	public byte[] getVersion(){
		return customModules.getTransceive().apduExchange(new byte[]{(byte) 0x60});
	}

	
	/**
	 * Indicates the locks states of the signature on the UltraLight Nano tag.<br>
	 * Types of locks are :<br>
	 * [{@link LockSignatureType#Unlock} ]<br>
	 * [{@link LockSignatureType#Lock}]<br> 
	 * [{@link LockSignatureType#Permanentlylock}]<br>  	 
	 *
	 */
	public enum LockSignatureType{
		/**
		 * Unlock the signature
		 */
		Unlock((byte)0),
		/**
		 * Lock the signature
		 */
		Lock((byte)1),
		/**
		 * Permanently locks the signature.
		 */
		Permanentlylock((byte)2);
		
		/**
		 * This byte is sent as-is in the 0xAC lock command, so changing it changes the command
		 * sent to the card.
		 */
		byte value;
		LockSignatureType(byte value){
			this.value = value;
		}
	}
	
	/**
	 * Returns version details of the {@link UltralightNano} card type. 
	 * @return The version bytes for the Ultralight Nano card type.
	 */
	public static byte[] getUltralightNanoVersion_40_17pf() {
		// These getters return the internal array itself, so a caller that modifies it changes the
		// values both the factory and the constructor compare against.
		return version40Pf17;
	}
	
	/**
	 * Returns version details of the {@link UltralightNano} card type. 
	 * @return The version bytes for the Ultralight Nano card type.
	 */
	public static byte[] getUltralightNanoVersion_48_17pf() {
		return version48Pf17;
	}
	
	/**
	 * Returns version details of the {@link UltralightNano} card type. 
	 * @return The version bytes for the Ultralight Nano card type.
	 */
	public static byte[] getUltralightNanoVersion_40_50pf() {
		return version40Pf50;
	}
	
	/**
	 * Returns version details of the {@link UltralightNano} card type. 
	 * @return The version bytes for the Ultralight Nano card type.
	 */
	public static byte[] getUltralightNanoVersion_48_50pf() {
		return version48Pf50;
	}

}
