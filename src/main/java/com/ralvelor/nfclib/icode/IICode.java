/*
 * Contract for ISO 15693 ICODE cards, building on ICard and the NDEF read and write operations.
 * Raw frames go through transceive, while the typed commands take a request flags byte as their
 * first argument. The exceptions are the EAS reset, lock and alarm calls and the Type 5 format,
 * check and clear methods. Block numbers are single bytes, and getBlocksize and getNumBlocks
 * report the memory layout those numbers address.
 */
package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.interfaces.ICard;
import com.ralvelor.nfclib.interfaces.IReader;
import com.ralvelor.nfclib.ndef.INdefOperations;

/**
 * An ICODE (ISO 15693) card: the mandatory and optional ISO 15693 commands, EAS and NFC Forum
 * Type 5 NDEF.
 */
public interface IICode extends ICard, INdefOperations {

	/**
	 * Details of the card as collected by {@link IICode#getCardDetails()}.
	 */
	public class CardDetails {
		/**
		 * Public, mutable and without constructor logic, so every field stays null or 0 until it
		 * is set.
		 */
		public String deliveryType;
		public String cardName;
		/** User memory in bytes; null when the type is not known. */
		public Integer userMemory;
		public byte[] cardSystemInfo;
		public int vendorID;
		public CardType cardType;
		public byte[] uid;
		public int maxTranscieveLength;
		public byte dsfid;
		public byte nfcVResponseFlags;
	}

	public IReader getReader();

	public CardDetails getCardDetails();

	public byte[] transceive(byte[] commandContent);

	public byte[] inventory(byte flags, byte afi, byte maskLength, byte[] mask);

	public void stayQuiet(byte flags);

	/**
	 * Java bytes are signed, so block numbers 128 to 255 are passed as cast values, for example
	 * (byte) 200.
	 */
	public byte[] readSingleBlock(byte flags, byte blockNumber);

	public void writeSingleBlock(byte flags, byte blockNumber, byte[] data);

	public byte[] lockBlock(byte flags, byte blockNumber);

	public void select(byte flags);

	public void resetToReady(byte flags);

	public void writeAFI(byte flags, byte afi);

	public void lockAFI(byte flags);

	public void writeDSFID(byte flags, byte dsfid);

	public void lockDSFID(byte flags);

	public byte[] getSystemInfo(byte flags);

	public int getBlocksize();

	public int getNumBlocks();

	public void setEAS(byte flags);

	public void resetEAS();

	public void lockEAS();

	public byte[] easAlarm();

	public void formatT5T();

	public boolean isT5T();

	public void clear();
}
