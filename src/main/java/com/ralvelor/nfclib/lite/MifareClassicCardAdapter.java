/*
 * Adapts a MIFARE Classic card object to the ICardLite interface. Block reads and writes are
 * allowed only after a successful sector authentication made through this adapter, so
 * authenticate() must be called first. authenticate() tries key A, then key B with the same bytes.
 * It records the outcome in two flags that read() and write() check before touching the card.
 */
package com.ralvelor.nfclib.lite;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.classic.IMFClassic;
import com.ralvelor.nfclib.exceptions.InvalidArgumentException;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.ICardLite;
import com.ralvelor.nfclib.interfaces.IReader;

import java.util.Arrays;

/**
 * raw implementation class to read/write the MF-classic card memory.
 * This is a package-private class.
 *
 */
final class MifareClassicCardAdapter implements ICardLite{
	private IMFClassic classic=null;
	/**
	 * Per instance, so a successful authentication unlocks read and write for this adapter only.
	 */
	private boolean readAuthenticated = false;
	private boolean writeAuthenticated = false;
	
	/**
	 * Used as key A or key B when authenticate() receives a null key.
	 */
	private byte defaultKey[] = {(byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF};
	private CustomModules modules;
	/**
	 * Package private Constructor
	 * @param mfClassic
	 */
	MifareClassicCardAdapter(IMFClassic mfClassic, CustomModules modules)
	{
		this.classic=mfClassic;
		this.modules = modules;
	}

	@Override
	public final void write(int index, byte[] value)
	{
		if(!writeAuthenticated)
			throw new UsageException("Prior Authentication is required for writing.");
			
		// Null or more than 16 bytes is rejected; shorter arrays are passed to writeBlock as
		// given.
		if(value==null || value.length > 16)
			throw new InvalidArgumentException("Data length Should be less than 16 bytes");
			
		classic.writeBlock(index, value);
	}

	@Override
	public final byte[] read(int index, int length)
	{
		if(!readAuthenticated)
			throw new UsageException("Prior Authentication is required for writing.");
		
		// Lengths 1 to 16 are accepted; the full block is read and its first length bytes are
		// returned, so length 4 gives bytes 0 to 3.
		if(length > 16 || length == 0)
			throw new InvalidArgumentException("NTag family won't support reading more than 16 bytes of data at once.");
		
		byte[] tempArray = classic.readBlock(index);
		return Arrays.copyOfRange(tempArray, 0, length);
	}
	
	@Override
	public final void authenticate(int index, byte[] key) {

		if (key != null)
		{
			// Keys shorter than 6 bytes throw; longer ones are passed on unchanged.
			if (key.length < 6)
				throw new InvalidArgumentException("Key length should be 6 bytes.");
		}
		else
		{
			key = defaultKey;
		}
		
		try
		{
			// Any exception from the key A attempt triggers key B with the same bytes for the same
			// sector index.
			classic.authenticateSectorWithKeyA(index, key);	
		}
		catch (Exception e1)
		{
			// Key A failed, fall back to key B
			try
			{
				classic.authenticateSectorWithKeyB(index, key);	
			}
			catch (Exception e2)
			{
				// Both flags are cleared when both keys fail, so a failed call also revokes an
				// earlier success, and the failure is not rethrown.
				readAuthenticated = false;
				writeAuthenticated = false;
				return;
			}
		}
		
		// A single success sets both flags, whichever key worked.
		readAuthenticated = true;
		writeAuthenticated = true;
	}

	@Override
	public final CardType getCardType() {
		return classic.getType();
	}
	
	@Override
	public final IReader getReader()
	{
		return classic.getReader();
	}
}
