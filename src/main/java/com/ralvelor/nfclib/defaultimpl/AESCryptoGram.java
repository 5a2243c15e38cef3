/*
 * Performs AES encryption, decryption and a CMAC through one JCE Cipher, created with NoPadding
 * for the mode given at construction. encrypt, decrypt and getCMAC each re-initialize that shared
 * Cipher before use, so calls on one instance share its state. Callers pad data themselves with
 * addPadding, whose static form DESCryptoGram reuses. Keys reach the cipher as KeyData objects
 * built by getKeyInfo. getCMAC derives two subkeys from an encrypted zero block, then runs a
 * manual CBC chain over the padded message, starting from the supplied IV.
 */
package com.ralvelor.nfclib.defaultimpl;

import com.ralvelor.nfclib.exceptions.SecurityException;
import com.ralvelor.nfclib.interfaces.ICrypto;
import com.ralvelor.nfclib.interfaces.ICryptoGram;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.IUtility;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESCryptoGram implements ICryptoGram {

	private Cipher cipher = null; 
	private IUtility utility = null;
	private ICrypto.CryptAlgoMode mode = null;

	AESCryptoGram(ICrypto.CryptAlgoMode mode, IUtility utility)
	{
		this.utility = utility ;
		this.mode = mode;
		try {
			// The transformation is "AES/" + mode.toString() + "/NoPadding", so the mode's string
			// form must be a name JCE accepts. A lookup failure is rethrown as the package's
			// SecurityException, keeping the message; the provider variant below does the same.
			cipher = Cipher.getInstance("AES/" + mode.toString() + "/NoPadding");
		} catch (NoSuchAlgorithmException e) {

			throw new SecurityException(e.getMessage());
		} catch (NoSuchPaddingException e) {
			throw new SecurityException(e.getMessage());
		}

	}

	AESCryptoGram(ICrypto.CryptAlgoMode mode, IUtility utility,Provider provider)
	{

		this.utility = utility ;
		this.mode = mode;
		try {
			cipher = Cipher.getInstance("AES/" + mode.toString() + "/NoPadding", provider);
		} catch (NoSuchAlgorithmException e) {

			throw new SecurityException(e.getMessage());
		} catch (NoSuchPaddingException e) {
			throw new SecurityException(e.getMessage());
		}

	}

	@Override
	public byte[] encrypt(IKeyData keyData, byte[] iv, byte[] data) {

		// The cast requires a KeyData, as built by getKeyInfo; any other IKeyData implementation
		// fails with ClassCastException.
		Key key = ((KeyData)keyData).getKey();
		try {

			// A null IV becomes a zero block of the cipher's block size, which is 16 for AES.
			if(iv == null){
				iv = new byte[cipher.getBlockSize()];
			}
			if(mode != ICrypto.CryptAlgoMode.ECB)
				cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
			else
				cipher.init(Cipher.ENCRYPT_MODE, key);

			// With NoPadding in block modes such as ECB and CBC, the data length must be a
			// multiple of 16. Otherwise doFinal throws IllegalBlockSizeException, which surfaces
			// as SecurityException.
			return cipher.doFinal(data);
		} catch (InvalidKeyException e) {

			throw new SecurityException(e.getMessage());
		} catch (InvalidAlgorithmParameterException e) {
			throw new SecurityException(e.getMessage());
		} catch (IllegalBlockSizeException e) {
			throw new SecurityException(e.getMessage());
		} catch (BadPaddingException e) {
			throw new SecurityException(e.getMessage());
		}
	}

	@Override
	public byte[] decrypt(IKeyData keyData, byte[] iv, byte[] data) {
		Key key = ((KeyData)keyData).getKey();
		try {

			if(iv == null){
				iv = new byte[cipher.getBlockSize()];
			}

			// Unlike encrypt, decrypt passes the IV only in CBC mode; every other mode is
			// initialized without one.
			if(mode == ICrypto.CryptAlgoMode.CBC)
				cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
			else
				cipher.init(Cipher.DECRYPT_MODE, key);

			return cipher.doFinal(data);
		} catch (InvalidKeyException e) {
			throw new SecurityException(e.getMessage());
		} catch (InvalidAlgorithmParameterException e) {
			throw new SecurityException(e.getMessage());
		} catch (IllegalBlockSizeException e) {
			throw new SecurityException(e.getMessage());
		} catch (BadPaddingException e) {
			throw new SecurityException(e.getMessage());
		}

	}

	@Override
	public byte[] addPadding(byte []data,PaddingMethod type,int numberofBytesPrecededtoTheData){
		return addPadding(data, type, numberofBytesPrecededtoTheData, cipher.getBlockSize());
	}

	/** The padding above over blocks of the given size, which {@link DESCryptoGram} uses too. */
	static byte[] addPadding(byte []data,PaddingMethod type,int numberofBytesPrecededtoTheData,int blockSize){

		if( data != null && data.length != 0)
		{
			// padlen counts the bytes needed to reach the next block boundary, including the
			// preceding bytes. With 20 data bytes, 3 preceding and block size 16, (16 - 23 % 16) %
			// 16 = 9, so the padded array is 20 + 9 + 3 = 32 bytes with the data at the start.
			// Null or empty data comes back unchanged.
			int padlen=  ( blockSize - (data.length+ numberofBytesPrecededtoTheData) % blockSize ) % blockSize ;

			switch (type) {
			case METHOD1: {
				// METHOD1 pads with zeros and allocates a new array even when padlen is 0.
				byte[] paddedData = new byte[data.length + padlen+ numberofBytesPrecededtoTheData]; 
				System.arraycopy(data , 0 , paddedData , 0 , data.length);
				data = paddedData;				
				break;
			}
			case METHOD2: {
				// METHOD2 writes 0x80 right after the data, followed by zeros, but returns
				// block-aligned data as it is, adding no extra block.
				if(padlen > 0)
				{
					byte[] paddedData = new byte[data.length + padlen+ numberofBytesPrecededtoTheData]; 
					System.arraycopy(data , 0 , paddedData , 0 , data.length);
					paddedData[data.length] = (byte) 0x80;
					data = paddedData;
				}
				break;
			}


			default: {
				break;
			}
			}
		}

		return data;
	}
	@Override
	public byte[] getCMAC(IKeyData keyData, byte[] data, byte[] iv) {

		Key key = ((KeyData)keyData).getKey();
		// Zero padding only sizes the message here; the 0x80 marker for a partial last block is
		// written further down.
		byte[] paddedData = addPadding(data,PaddingMethod.METHOD1,0);
		byte[] tmp=null;
		byte[] Lx = new byte[16];      
		byte[] Lu = new byte[16];

		try {

			// A CBC instance is given a zero IV, so each single-block doFinal acts as a plain block
			// encryption.
			if(mode == ICrypto.CryptAlgoMode.CBC)
				cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(new byte[cipher.getBlockSize()]));
			else
				cipher.init(Cipher.ENCRYPT_MODE,key);
			int blockSize = cipher.getBlockSize();
			tmp = new byte[blockSize];
			// L is the encryption of a zero block and is the base for both subkeys.
			byte L[] = cipher.doFinal(tmp);
			System.arraycopy(this.utility.shiftOneBitLeft(L),0, Lx, 0, 16);

			// Doubling step: shift left one bit, and if the bit shifted out was set, xor the last
			// byte with 0x87 for 16-byte blocks or 0x1B otherwise.
			if((L[0] & 0x80) != 0){
				int xorOf = (blockSize == 16 ) ? 0x87 : 0x1B; 
				Lx[15] = (byte) (Lx[15] ^ xorOf);
			}

			// A message made of whole blocks has its last block xored with Lx. Otherwise 0x80 goes
			// right after the data and the last block is xored with Lu, the doubled Lx. Example:
			// 20 bytes pad to 32, byte 20 becomes 0x80, and bytes 16 to 31 are xored with Lu.
			if((data.length % blockSize) == 0){

				tmp = utility.xor(Arrays.copyOfRange(paddedData, paddedData.length-blockSize,paddedData.length), Lx);
				System.arraycopy(tmp, 0 ,paddedData , paddedData.length- blockSize, tmp.length);

			}
			else{

				paddedData[data.length] = (byte) 0x80;
				System.arraycopy(utility.shiftOneBitLeft(Lx), 0, Lu, 0, 16);

				if( (Lx[0] & 0x80) != 0)
				{
					int xorOf = (blockSize == 16) ? 0x87 : 0x1B;
					Lu[15] = (byte) (Lu[15] ^ xorOf);
				}	
				tmp = utility.xor(Arrays.copyOfRange(paddedData, paddedData.length-blockSize,paddedData.length), Lu);

				System.arraycopy(tmp, 0, paddedData, paddedData.length- blockSize, tmp.length);

			}

			// Manual CBC: each block is xored with the running value and encrypted on its own. The
			// final full, untruncated block is the MAC, and the iv argument is only the starting
			// value.
			for(int i = 0; i < paddedData.length ; i += blockSize){

				tmp = cipher.doFinal(utility.xor(iv, Arrays.copyOfRange(paddedData, i ,i+ blockSize))); 
				iv = tmp;
			}

			return iv;
		} catch (InvalidAlgorithmParameterException e) {
			throw new SecurityException(e.getMessage());
		} catch (IllegalBlockSizeException e) {
			throw new SecurityException(e.getMessage());
		} catch (BadPaddingException e) {
			throw new SecurityException(e.getMessage());
		} catch (InvalidKeyException e) {
			throw new SecurityException(e.getMessage());
		}

	}

	@Override
	public int getBlockSize() {

		return cipher.getBlockSize();
	}

	@Override
	public byte[] getNISTCMAC(IKeyData keyData ,byte[] data){
		return null;

	}
	@Override
	public byte[] getCMAC(IKeyData keyData ,byte[] data){
		// A 16-byte zero block serves as the starting chaining value.
		byte[] iv = new byte[16];
		return getCMAC(keyData, data, iv);
	}

	@Override
	public byte[] getNISTCMAC(IKeyData keyData ,byte[] data, byte[] iv){
		return  null;
	}	

	@Override
	public IKeyData getKeyInfo(byte[] keyBytes) {

		// The key length is not checked here; cipher.init later rejects lengths AES does not
		// accept, and that surfaces as SecurityException.
		SecretKeySpec key = new SecretKeySpec (keyBytes, 0, keyBytes.length, "AES");
		KeyData keyData = new KeyData();
		keyData.setKey(key);
		return keyData;
	}

}
