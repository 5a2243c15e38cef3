/*
 * Performs Triple DES encryption, decryption and CMAC for the card protocols. cipher uses the mode
 * chosen at construction for encrypt and decrypt, while ecbCipher drives the CMAC, which builds
 * its own CBC chain one block at a time from an IV that may be nonzero. Each call re-initialises
 * the cipher it uses with the given key, so no key state carries over between calls, although the
 * Cipher objects are reused. JCE failures are rethrown as the library's SecurityException carrying
 * only the message.
 */
package com.ralvelor.nfclib.defaultimpl;

import com.ralvelor.nfclib.exceptions.SecurityException;
import com.ralvelor.nfclib.interfaces.ICrypto;
import com.ralvelor.nfclib.interfaces.ICryptoGram;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.IUtility;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.Provider;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Wraps a JCE Triple DES (DESede) cipher with no padding and an 8-byte block, the counterpart of
 * {@link AESCryptoGram}. Keys of 8 (DES), 16 (2-key 3DES) or 24 bytes (3-key 3DES) are accepted;
 * shorter keys are expanded to the 24 bytes JCE expects (K1 K2 K1, or K K K). One object must not
 * be shared across threads.
 */
public class DESCryptoGram implements ICryptoGram {

	private static final int BLOCK_SIZE = 8;

	/** Constant of the CMAC subkey doubling for 64-bit blocks. */
	private static final int CMAC_RB = 0x1B;

	private Cipher cipher = null;
	/** ECB cipher for the CMAC, which chains the blocks itself. */
	private Cipher ecbCipher = null;
	private IUtility utility = null;
	/**
	 * Decides on each call whether an IV is passed to init.
	 */
	private ICrypto.CryptAlgoMode mode = null;

	DESCryptoGram(ICrypto.CryptAlgoMode mode, IUtility utility)
	{
		this.utility = utility;
		this.mode = mode;
		try {
			// The mode's toString result is pasted into the transformation string, so it must be a
			// JCE mode name such as ECB.
			cipher = Cipher.getInstance("DESede/" + mode.toString() + "/NoPadding");
			ecbCipher = Cipher.getInstance("DESede/ECB/NoPadding");
		} catch (GeneralSecurityException e) {
			throw new SecurityException(e.getMessage());
		}
	}

	DESCryptoGram(ICrypto.CryptAlgoMode mode, IUtility utility, Provider provider)
	{
		this.utility = utility;
		this.mode = mode;
		try {
			// Same as the other constructor, except that both ciphers come from the given
			// provider.
			cipher = Cipher.getInstance("DESede/" + mode.toString() + "/NoPadding", provider);
			ecbCipher = Cipher.getInstance("DESede/ECB/NoPadding", provider);
		} catch (GeneralSecurityException e) {
			throw new SecurityException(e.getMessage());
		}
	}

	/**
	 * The key as a 24-byte DESede key: an 8-byte key K becomes K K K, a 16-byte key K1 K2 becomes
	 * K1 K2 K1.
	 */
	private static Key toTripleDesKey(IKeyData keyData) {
		// Requires the KeyData that getKeyInfo builds. Any key length is repeated cyclically, so a
		// 10-byte key fills 24 bytes as two full copies plus its first 4 bytes.
		byte[] raw = ((KeyData) keyData).getKey().getEncoded();
		byte[] full = new byte[24];
		for (int i = 0; i < full.length; i++) {
			full[i] = raw[i % raw.length];
		}
		return new SecretKeySpec(full, "DESede");
	}

	@Override
	public byte[] encrypt(IKeyData keyData, byte[] iv, byte[] data) {
		try {
			// A null IV becomes an all-zero IV one block long.
			if (iv == null) {
				iv = new byte[BLOCK_SIZE];
			}
			// In ECB no IV is passed, because JCE rejects an IV for that mode.
			if (mode != ICrypto.CryptAlgoMode.ECB)
				cipher.init(Cipher.ENCRYPT_MODE, toTripleDesKey(keyData), new IvParameterSpec(iv));
			else
				cipher.init(Cipher.ENCRYPT_MODE, toTripleDesKey(keyData));

			// With NoPadding, data must be a multiple of 8 bytes; otherwise doFinal throws
			// IllegalBlockSizeException, which is rethrown below.
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new SecurityException(e.getMessage());
		}
	}

	@Override
	public byte[] decrypt(IKeyData keyData, byte[] iv, byte[] data) {
		try {
			// Same null-IV rule as in encrypt.
			if (iv == null) {
				iv = new byte[BLOCK_SIZE];
			}
			if (mode != ICrypto.CryptAlgoMode.ECB)
				cipher.init(Cipher.DECRYPT_MODE, toTripleDesKey(keyData), new IvParameterSpec(iv));
			else
				cipher.init(Cipher.DECRYPT_MODE, toTripleDesKey(keyData));

			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new SecurityException(e.getMessage());
		}
	}

	/**
	 * Same rules as {@link AESCryptoGram#addPadding}, over 8-byte blocks.
	 */
	@Override
	public byte[] addPadding(byte[] data, PaddingMethod type, int numberofBytesPrecededtoTheData) {
		// Both ciphers share the same static padding helper; only the block size differs.
		return AESCryptoGram.addPadding(data, type, numberofBytesPrecededtoTheData, BLOCK_SIZE);
	}

	/**
	 * Doubles a block in GF(2^64), as the CMAC subkey derivation needs.
	 */
	private byte[] doubleBlock(byte[] block) {
		byte[] doubled = utility.shiftOneBitLeft(block);
		// The top bit is read from the input block, because the shift drops it. For example, a
		// block starting with 0x80 is shifted left and then gets its last byte XORed with 0x1B.
		if ((block[0] & 0x80) != 0) {
			doubled[BLOCK_SIZE - 1] = (byte) (doubled[BLOCK_SIZE - 1] ^ CMAC_RB);
		}
		return doubled;
	}

	/**
	 * CMAC (NIST SP 800-38B) over 8-byte blocks, with the CBC chain started from the given IV
	 * instead of zeros, so that a session can carry its IV over. Returns the last cipher block.
	 */
	private byte[] cmac(IKeyData keyData, byte[] data, byte[] iv) {
		try {
			// Encrypting an all-zero block gives L, and doubling L gives the first subkey K1.
			ecbCipher.init(Cipher.ENCRYPT_MODE, toTripleDesKey(keyData));
			byte[] k1 = doubleBlock(ecbCipher.doFinal(new byte[BLOCK_SIZE]));

			byte[] message;
			byte[] subkey;
			// For example, 16 bytes are two full blocks, and the last is XORed with K1.
			if (data.length != 0 && data.length % BLOCK_SIZE == 0) {
				message = Arrays.copyOf(data, data.length);
				subkey = k1;
			} else {
				// An incomplete (or empty) last block gets the 0x80 marker and the second subkey.
				message = new byte[(data.length / BLOCK_SIZE + 1) * BLOCK_SIZE];
				// For example, 13 bytes give a (13/8 + 1) × 8 = 16-byte message with 0x80 at index
				// 13 and zeros after it, and K2 = double(K1) is used. Empty data gives a single
				// 0x80-led block.
				System.arraycopy(data, 0, message, 0, data.length);
				message[data.length] = (byte) 0x80;
				subkey = doubleBlock(k1);
			}
			// Offset of the final block, for example 8 for a 16-byte message.
			int last = message.length - BLOCK_SIZE;
			byte[] lastBlock = utility.xor(Arrays.copyOfRange(message, last, message.length), subkey);
			System.arraycopy(lastBlock, 0, message, last, BLOCK_SIZE);

			// The IV is copied, so the caller's array is not changed; copyOf cuts a longer IV to 8
			// bytes and zero-fills a shorter one.
			byte[] chain = (iv == null) ? new byte[BLOCK_SIZE] : Arrays.copyOf(iv, BLOCK_SIZE);
			for (int i = 0; i < message.length; i += BLOCK_SIZE) {
				// Each step encrypts the chain XOR the next block in ECB, which is CBC built by
				// hand. Only the final 8-byte block is kept, and it is returned untruncated.
				chain = ecbCipher.doFinal(utility.xor(chain, Arrays.copyOfRange(message, i, i + BLOCK_SIZE)));
			}
			return chain;
		} catch (GeneralSecurityException e) {
			throw new SecurityException(e.getMessage());
		}
	}

	@Override
	public byte[] getCMAC(IKeyData keyData, byte[] data, byte[] iv) {
		return cmac(keyData, data, iv);
	}

	@Override
	public byte[] getCMAC(IKeyData keyData, byte[] data) {
		// Uses an all-zero IV, so this gives the same MAC as the three-argument form with a null
		// IV. getNISTCMAC computes exactly the same values.
		return cmac(keyData, data, new byte[BLOCK_SIZE]);
	}

	@Override
	public int getBlockSize() {
		return BLOCK_SIZE;
	}

	@Override
	public byte[] getNISTCMAC(IKeyData keyData, byte[] data) {
		return cmac(keyData, data, new byte[BLOCK_SIZE]);
	}

	@Override
	public byte[] getNISTCMAC(IKeyData keyData, byte[] data, byte[] iv) {
		return cmac(keyData, data, iv);
	}

	@Override
	public IKeyData getKeyInfo(byte[] keyBytes) {

		// The key bytes are stored as given and expanded to 24 bytes only when used; an empty
		// array makes SecretKeySpec throw IllegalArgumentException.
		SecretKeySpec key = new SecretKeySpec(keyBytes, 0, keyBytes.length, "DESede");
		KeyData keyData = new KeyData();
		keyData.setKey(key);
		return keyData;
	}
}
