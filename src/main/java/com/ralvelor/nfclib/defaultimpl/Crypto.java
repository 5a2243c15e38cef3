/*
 * Builds AES and Triple-DES cryptogram objects bound to an optional JCE provider, and offers
 * CRC-16 and CRC-32 helpers, random bytes and ECDSA verification. The CRC checks compute the
 * checksum over all bytes except the trailing ones and compare it with those trailing bytes, low
 * byte first. getEcPubKey parses an uncompressed hex point into a key spec, which
 * checkEcdsaSignature turns into a public key. derEncodeSignature converts a raw r||s signature
 * into the DER form that Signature.verify expects.
 */
package com.ralvelor.nfclib.defaultimpl;

import com.ralvelor.nfclib.interfaces.IAsymmetricCryptoGram;
import com.ralvelor.nfclib.interfaces.ICrypto;
import com.ralvelor.nfclib.interfaces.ICryptoGram;
import com.ralvelor.nfclib.interfaces.IUtility;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

public class Crypto implements ICrypto {	

	private Provider provider = null;
	private IUtility utility = null;
	
	/**
	 * Constructor to initialize the {@link IUtility}.
	 */
	public Crypto(IUtility utility) {
		this.utility = utility;
	}
	
	/**
	 * With a provider, every cryptogram this instance builds gets its Cipher from that provider.
	 * The one-argument constructor leaves the provider null, which selects the default JCE lookup.
	 */
	public Crypto(IUtility utility, Provider provider) {
		this.utility = utility;
		this.provider = provider;
	}	
	
	@Override
	public boolean checkCRC16(byte[] crcBytes) {

		boolean crcCheckStatus = false;

		// Needs at least one data byte plus the two CRC bytes; null or shorter input yields false.
		if( crcBytes != null && crcBytes.length >= 3){

			int crc = crc16(Arrays.copyOfRange(crcBytes, 0, crcBytes.length - 2));

			// For a crc of 0x1234, the last two bytes must be 0x34 then 0x12.
			if(((byte)crc == crcBytes[crcBytes.length - 2]) && ((byte)(crc >> 8 ) == crcBytes[crcBytes.length - 2 + 1]))
				crcCheckStatus = true;
		}
		return crcCheckStatus;
	}

	@Override
	public boolean checkCRC32(byte[] crcBytes) {
		boolean crcCheckStatus = false;

		if( crcBytes != null && crcBytes.length >= 5){

			int crc = crc32(Arrays.copyOfRange(crcBytes, 0, crcBytes.length - 4));

			// The top byte uses an arithmetic shift compared as an int with a sign-extended byte,
			// and the two still agree. For a crc of 0x9A000000, crc >> 24 is -102, and byte 0x9A
			// is also -102.
			if(((byte)crc == crcBytes[crcBytes.length - 4]) &&
					((byte)(crc >> 8 ) == crcBytes[crcBytes.length - 4 + 1]) &&
					((byte)(crc >> 16) == crcBytes[crcBytes.length  - 4 +2]) &&
					(crc >> 24) == crcBytes[crcBytes.length - 4 + 3])
				crcCheckStatus = true;
		}
		return crcCheckStatus;
	}

	@Override
	public int crc16(byte[] data) {
		// Reflected CRC-16 with initial value 0x6363, computed one byte at a time without a bit
		// loop and masked to 16 bits. An empty array returns 0x6363.
		int crc = 0x6363;
		for(int i = 0; i < data.length ; i++ )
		{
			int ch = (int)data[i] & 0xFF;
			ch = (ch ^ crc) & 0xFF;
			ch = (ch ^ (ch << 4)) & 0xFF;
			crc = (crc >> 8) ^ (ch << 8) ^ (ch << 3) ^ (ch >> 4);
		}
		return (0xffff & crc);
	}

	@Override
	public int crc32(byte[] data) {

		// Reflected CRC-32 with polynomial 0xEDB88320 and initial value 0xFFFFFFFF, but with no
		// final inversion. The result is therefore the bitwise complement of java.util.zip.CRC32
		// for the same bytes, and an empty array returns -1.
		int crc = 0xFFFFFFFF;
		for (int i = 0; i < data.length; i++) {
			int ch = (int) data[i];
			ch = (ch ^ crc) & 0xFF;
			for (int j = 0; j < 8; j++) {
				if ((ch & 0x01) == 0x01)
					ch = (ch >>> 1) ^ 0xEDB88320;
				else
					ch = (ch >>> 1);
			}
			crc = (crc >>> 8) ^ ch;
		}

		return crc;
	}

	@Override
	public byte[] generateRandom(int bytes) {

		byte[] random = new byte[bytes];
		try {
			SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
			sr.nextBytes(random);
		} catch (NoSuchAlgorithmException e) {
			e.getStackTrace();
			// fall back to the platform default generator instead of returning zeros
			new SecureRandom().nextBytes(random);
		}
		return random;
	}
	
	@Override
	public ICryptoGram getAESCrypto(CryptAlgoMode mode){

		if(provider == null)
			return new AESCryptoGram(mode, utility);
		else
			return new AESCryptoGram(mode, utility, provider);
	}

	@Override
	public ICryptoGram getTripleDESCrypto(CryptAlgoMode mode){
		if(provider == null)
			return new DESCryptoGram(mode, utility);
		else
			return new DESCryptoGram(mode, utility, provider);
	}
	
	
	//x04<32x><32y>
	public static ECPublicKeySpec getEcPubKey(String pointDetail, ECParameterSpec spec){

		// Requires exactly 66 characters: "04" followed by 32 hex characters (16 bytes) for each
		// coordinate. Anything else returns null, and non-hex characters make BigInteger throw
		// NumberFormatException.
		if( pointDetail == null || pointDetail.length() != 66 || pointDetail.startsWith("04") == false )
		{
			return null;
		}

		String x = pointDetail.substring(2, 34);
		String y = pointDetail.substring(34, 66);

		BigInteger xCoord = new BigInteger(x, 16);
		BigInteger yCoord = new BigInteger(y, 16);

		ECPoint point = new ECPoint(xCoord, yCoord);
		ECPublicKeySpec ecPublicKeySpec = new ECPublicKeySpec(point, spec);

		return ecPublicKeySpec;
	}

	public static boolean checkEcdsaSignature(ECPublicKeySpec publicKeySpec, byte[] signature, byte[] dataToCheck) throws NoSuchAlgorithmException
	{
		boolean status = false;
		KeyFactory keyFactory;
		try {
			// If neither EC nor ECDSA is available, this second getInstance throws, and the
			// NoSuchAlgorithmException reaches the caller.
			keyFactory = KeyFactory.getInstance("EC");
		} catch (NoSuchAlgorithmException e) {
			// Could not use EC key factory. Try with a different key factory.
			keyFactory = KeyFactory.getInstance("ECDSA");
		}
		Signature sig;
		PublicKey pubKey;

		if(keyFactory != null) {
			try {
				pubKey = keyFactory.generatePublic(publicKeySpec);
				sig = Signature.getInstance("NONEwithECDSA");
				sig.initVerify(pubKey);
				sig.update(dataToCheck);
				// NONEwithECDSA verifies dataToCheck exactly as passed, without hashing. Key-spec,
				// key and signature errors are swallowed and leave status false.
				status = sig.verify(derEncodeSignature(signature));
			} catch (SignatureException e) {
			} catch (InvalidKeySpecException e) {
			} catch (InvalidKeyException e) {
			}
		}
		return status;
	}

	/**
	 * Turns a raw 32-byte r||s signature into a DER SEQUENCE of two INTEGERs. Input shorter than
	 * 32 bytes is zero-filled by copyOfRange. Each INTEGER takes the fewest bytes, as DER requires:
	 * leading zero bytes are dropped, and a 0x00 is kept or added when the top bit would be set, so
	 * the value stays positive. For example, if only r[0] is 0x9A, the output is 6 + 17 + 16 = 39
	 * bytes long, with a length byte of 37.
	 */
	public static byte[] derEncodeSignature(byte[] signature){

		byte[] rComp = new BigInteger(1, Arrays.copyOfRange(signature, 0, 16)).toByteArray();
		byte[] sComp = new BigInteger(1, Arrays.copyOfRange(signature, 16, 32)).toByteArray();
		int rArrayLength  = rComp.length;
		int sArrayLength = sComp.length;

		if((rComp[0] & 0x80) != 0x00 )
			rArrayLength++;

		if((sComp[0] & 0x80) != 0x00)
			sArrayLength++;

		// Layout: 0x30, total length, 0x02, r length, r, 0x02, s length, s. Since r and s each
		// come from 16 bytes, the total stays below 128 and fits the one-byte short length form.
		byte derEncodedBytes[] = new byte[6+ rArrayLength + sArrayLength];
		derEncodedBytes[0] = 0x30;
		derEncodedBytes[1] = (byte) (4+ rArrayLength+sArrayLength);
		derEncodedBytes[2] = (byte) 0x02;
		derEncodedBytes[3]= (byte) (rArrayLength);

		derEncodedBytes[4+ rArrayLength] = (byte) 0x02; 
		derEncodedBytes[4+ rArrayLength+1] = (byte)(sArrayLength);

		derEncodedBytes[4] = 0x00;
		derEncodedBytes[4+ rArrayLength+2] = 0x00;

		// Right-aligns r within its field, and the next line does the same for s, so a field
		// longer than its component keeps a leading zero byte.
		System.arraycopy(rComp , 0 , derEncodedBytes, 4+rArrayLength-rComp.length , rComp.length); 
		System.arraycopy(sComp , 0 , derEncodedBytes, 4+rArrayLength+2+sArrayLength-sComp.length, sComp.length);

		return derEncodedBytes;
	}


	/**
	 * Each call returns a new instance, as does getECDSASecp128CryptoGram.
	 */
	@Override
	public IAsymmetricCryptoGram getECDSASecp224CryptoGram() {
		return new ECDSASecp224Cryptogram();
	}

	@Override
	public IAsymmetricCryptoGram getECDSASecp128CryptoGram() {
		return new ECDSASecp128Cryptogram();
	}

}
