/*
 * Contract that a sector-based card class implements. It covers the sector and block layout,
 * per-sector authentication with key A or key B, block reads and writes, value operations and
 * identity data. The conversions between block and sector indexes link the two numbering schemes
 * the other methods take, and getReader exposes the reader underneath.
 */
package com.ralvelor.nfclib.classic;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.interfaces.IReader;

/**
 * A MIFARE Classic card: sectors and blocks, key A/B authentication, block and value operations.
 */
public interface IMFClassic {

	/**
	 * Details of the card as collected by {@link #getCardDetails()}.
	 */
	public class CardDetails {
		/**
		 * Public mutable fields, so a caller can change a returned object without any effect on
		 * the card.
		 */
		public int vendorID;
		public String cardName;
		public String deliveryType;
		public byte[] uid;
		public int maxTranscieveLength;
		public int totalMemory;
	}

	public abstract CardType getType();

	public abstract int getTotalMemory();

	public abstract String getDeliveryType();

	public abstract boolean isNXP();

	public abstract int getSectorCount();

	public abstract int getBlockCount();

	public abstract int getBlockCountInSector(int sectorIndex);

	public abstract int blockToSector(int blockIndex);

	public abstract int sectorToBlock(int sectorIndex);

	public abstract void authenticateSectorWithKeyA(int sectorIndex, byte[] key);

	public abstract void authenticateSectorWithKeyB(int sectorIndex, byte[] key);

	public abstract byte[] readBlock(int blockIndex);

	public abstract void writeBlock(int blockIndex, byte[] data);

	public abstract void increment(int blockIndex, int value);

	public abstract void decrement(int blockIndex, int value);

	public abstract void transfer(int blockIndex);

	public abstract void restore(int blockIndex);

	/**
	 * Sends a raw frame to the card, bypassing the typed methods.
	 */
	public abstract byte[] transceive(byte[] data);

	/**
	 * Limit for the frames passed to transceive.
	 */
	public abstract int getMaxTransceiveLength();

	/**
	 * Takes the three parts of a sector's access setup together: key A, the access conditions and
	 * key B.
	 */
	public abstract void setAuthConfig(int sectorIndex, byte[] keyA, byte[] accessConditions, byte[] keyB);

	public abstract void personalizedUid(byte option);

	public abstract byte[] getUID();

	public abstract byte[] getATQA();

	public abstract short getSAK();

	public abstract byte[] getManufacturerData();

	public abstract CardDetails getCardDetails();

	public abstract IReader getReader();

	/**
	 * Judges the UID passed in, which need not be this card's own UID.
	 */
	public abstract boolean isFNUID(byte[] uid);

	public abstract boolean isRandomUID(byte[] uid);

	public abstract byte[] getManufacturerUID();
}
