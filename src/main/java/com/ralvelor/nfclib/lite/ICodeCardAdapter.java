/*
 * Adapts an ICode card object to the simple ICardLite interface. Block reads and writes go
 * straight to the card's single-block commands with a zero first argument. authenticate() picks a
 * scheme from the card's reported type: DNA cards get AES mutual authentication with a key id, and
 * SLIX2, SLIXS and SLIS cards get a password masked with a random number fetched from the card.
 * The adapter keeps no authentication flag of its own, so read and write are passed to the card
 * whatever authenticate() did.
 */
package com.ralvelor.nfclib.lite;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.defaultimpl.KeyData;
import com.ralvelor.nfclib.exceptions.InvalidArgumentException;
import com.ralvelor.nfclib.icode.IICode;
import com.ralvelor.nfclib.icode.IICodeDNA;
import com.ralvelor.nfclib.icode.IICodeSLIS;
import com.ralvelor.nfclib.icode.IICodeSLIX2;
import com.ralvelor.nfclib.icode.IICodeSLIXS;
import com.ralvelor.nfclib.interfaces.ICardLite;
import com.ralvelor.nfclib.interfaces.IReader;

import java.util.Arrays;

import javax.crypto.spec.SecretKeySpec;

/**
 * raw implementation class to read/write the MF-ICode card memory.
 * This is a package-private class.
 *
 */
final class ICodeCardAdapter implements ICardLite{
	/**
	 * Per instance, set by the constructor to the block size of this adapter's card.
	 */
	private int blockSize = 4;
	/**
	 * Used as the 4-byte password when authenticate() receives a null key for a SLIX2, SLIXS or
	 * SLIS card.
	 */
	private static final byte defaultPassword[] = {0x00, 0x00, 0x00, 0x00};
	/**
	 * Used as the 16-byte AES key, with key id 0, when a DNA card is authenticated with a null
	 * key.
	 */
	private static final byte defaultAesKey[] = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
	
	/**
	 * Card object that every call is delegated to; its reported type decides which interface
	 * authenticate() casts it to.
	 */
	private IICode iCode=null;
	private CustomModules modules;
	/**
	 * Package private Constructor
	 * @param mfICode
	 */
	ICodeCardAdapter(IICode mfICode, CustomModules modules)
	{
		iCode=mfICode;
		// Takes this card's block size, so write() checks against this adapter's own card.
		blockSize = iCode.getBlocksize();
		this.modules = modules;
	}

	@Override
	public final void write(int index, byte[] value)
	{
		if(value == null)
			throw new IllegalArgumentException("Data should not be null.");
		// Exactly one block is accepted: with a block size of 4, a 4-byte array is written, while
		// 3 or 5 bytes throw.
		if(value.length != blockSize)
			throw new IllegalArgumentException("ICode family won't support writing more than "+blockSize+" bytes of data at once.");
		// The index is narrowed to a byte, so index 256 addresses block 0 and index 257 addresses
		// block 1.
		iCode.writeSingleBlock((byte)0x00, (byte)index, value);
	}

	@Override
	public final byte[] read(int index, int length)
	{
		// Lengths 1 to 4 are accepted; the whole block is read and its first length bytes are
		// returned, so length 2 gives bytes 0 and 1.
		if(length > 4 || length == 0)
			throw new InvalidArgumentException("ICode family won't support reading more than 4 bytes of data at once.");
		byte[] tempArray = iCode.readSingleBlock((byte)0x00, (byte)index);
		return Arrays.copyOfRange(tempArray, 0, length);
		
	}	

	@Override
	public final void authenticate(int index, byte[] key)
	{
		byte keyId = 0x00;
		
		// A card type matching none of the four branches returns without sending any card command.
		if (iCode.getType() == CardType.ICodeDNA)
		{
			if (key != null)
			{
				// A DNA key is laid out as key id, then AES key: for 17 bytes, key[0] becomes
				// keyId and bytes 1 to 16 become the AES key. Longer arrays also pass, and
				// everything after the first byte is used as the key.
				if (key.length < 17)
					throw new InvalidArgumentException("KeyID and AES Key combined length should be [KEYID(1 byte) + AES Key(16 bytes)] 17 bytes.");
				
				keyId = key[0];
				key = Arrays.copyOfRange(key, 1, key.length);
			}
			else
			{
				key = defaultAesKey;
			}
			
			KeyData keyData = new KeyData();
			keyData.setKey(new SecretKeySpec(key, "AES"));
			((IICodeDNA)iCode).authenticateMAM((byte)0x20, keyData,  keyId);
		}
		else if (iCode.getType() == CardType.ICodeSLIX2)
		{
			if(key != null)
			{
				if(key.length != 4)
					throw new InvalidArgumentException("Password length should be 4 bytes.");
			}
			else
			{
				key = defaultPassword;
			}
			
			// Index 0 sets the read password and 1 sets the write password; any other value throws
			// before a random number is requested.
			switch (index)
			{
			case 0:
				{
					// A fresh random number is fetched on each call and appended to itself. That
					// value is XORed with the password, and only the masked result, not the plain
					// password, is sent to the card.
					byte random[] = ((IICodeSLIX2)iCode).getRandomNumber();
					byte[] rndNumber8Byte=CustomModules.getUtility().append(random, random);
					byte[] xorResult=CustomModules.getUtility().xor(rndNumber8Byte,key);
					((IICodeSLIX2)iCode).setPasswordRead(xorResult);
				}
				break;
			case 1:
				{
					byte random[] = ((IICodeSLIX2)iCode).getRandomNumber();
					byte[] rndNumber8Byte=CustomModules.getUtility().append(random, random);
					byte[] xorResult=CustomModules.getUtility().xor(rndNumber8Byte,key);
					((IICodeSLIX2)iCode).setPasswordWrite(xorResult);
				}
				break;
			default:
				throw new InvalidArgumentException("index parameter should be either 0 0r 1, where 0 means authenticate for read and 1 for write.");
			}
		}
		else if (iCode.getType() == CardType.ICodeSLIXS)
		{
			if(key != null)
			{
				if(key.length != 4)
					throw new InvalidArgumentException("Password length should be 4 bytes.");
			}
			else
			{
				key = defaultPassword;
			}
			
			// Same read/write selection and masking as the SLIX2 branch, through the SLIXS
			// interface.
			switch (index)
			{
			case 0:
				{
					byte random[] = ((IICodeSLIXS)iCode).getRandomNumber();
					byte[] rndNumber8Byte=CustomModules.getUtility().append(random, random);
					byte[] xorResult=CustomModules.getUtility().xor(rndNumber8Byte,key);
					((IICodeSLIXS)iCode).setPasswordRead(xorResult);
				}
				break;
			case 1:
				{
					byte random[] = ((IICodeSLIXS)iCode).getRandomNumber();
					byte[] rndNumber8Byte=CustomModules.getUtility().append(random, random);
					byte[] xorResult=CustomModules.getUtility().xor(rndNumber8Byte,key);
					((IICodeSLIXS)iCode).setPasswordWrite(xorResult);
				}
				break;
			default:
				throw new InvalidArgumentException("index parameter should be either 0 0r 1, where 0 means authenticate for read and 1 for write.");
			}
		}
		else if (iCode.getType() == CardType.ICodeSLIS)
		{
			if(key != null)
			{
				if(key.length != 4)
					throw new InvalidArgumentException("Password length should be 4 bytes.");
			}
			else
			{
				key = defaultPassword;
			}
			
			// Same masking as the SLIX2 branch, through the SLIS interface.
			switch (index)
			{
			case 0:
				{
					byte random[] = ((IICodeSLIS)iCode).getRandomNumber();
					byte[] rndNumber8Byte=CustomModules.getUtility().append(random, random);
					byte[] xorResult=CustomModules.getUtility().xor(rndNumber8Byte,key);
					((IICodeSLIS)iCode).setPasswordRead(xorResult);
				}
				break;
			case 1:
				{
					byte random[] = ((IICodeSLIS)iCode).getRandomNumber();
					byte[] rndNumber8Byte=CustomModules.getUtility().append(random, random);
					byte[] xorResult=CustomModules.getUtility().xor(rndNumber8Byte,key);
					((IICodeSLIS)iCode).setPasswordWrite(xorResult);
				}
				break;
			// Unlike the SLIX2 and SLIXS branches, other index values return here without
			// throwing.
			default:
				break;
			}
		}
	}

	@Override
	public final CardType getCardType() {
		// Same value that authenticate() branches on.
		return iCode.getType();
	}
	
	@Override
	public final IReader getReader()
	{
		return iCode.getReader();
	}
}
