/*
 * Presents a MIFARE Plus card in security level 1 through the IPlusSL1 interface by handing nearly
 * every call to an IMFClassic object given at construction. The constructor used decides the
 * behaviour for the object's whole life: the field is set only there, and without it each
 * delegating method throws NotSupportedException before touching the card. Of the methods here,
 * only transceive, getReader, getType and getPlusType work with either constructor. transceive
 * always goes to the superclass, and getReader falls back to the transceive module's reader when
 * no IMFClassic is set.
 */
package com.ralvelor.nfclib.plus;

import android.nfc.tech.NfcA;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.classic.IMFClassic;
import com.ralvelor.nfclib.exceptions.NotSupportedException;
import com.ralvelor.nfclib.interfaces.IReader;

/**
 * This class implements {@link IPlusSL1} interface.
 * @see IPlusSL1
 *
 */
final class PlusSL1Card extends AbstractPlusSL1 
	implements IPlusSL1{

	/**
	 * Null unless the two-argument constructor supplied it; every guard below tests this field, so
	 * it is the switch between working delegation and NotSupportedException.
	 */
	private IMFClassic mifareClassic = null;
	private NfcA nfcA = null;	
	
	/**
	 * Constructor.
	 * @param modules CustomModules object
	 */
	public PlusSL1Card(CustomModules modules) {
		// With this constructor all block, sector, key and identification calls throw
		// NotSupportedException, and card traffic has to go through transceive.
		super(modules);
	}

	/**
	 * Constructor.
	 * This method should be used when reader supports MifareClassic technology.
	 * @param modules CustomModules object
	 * @param mifareClassic MifareClassic object
	 */
	public PlusSL1Card(CustomModules modules, IMFClassic mifareClassic) {
		super(modules);
		// Stored as given; passing null here behaves the same as the one-argument constructor.
		this.mifareClassic = mifareClassic;
	}
	
	@Override
	public final boolean isFNUID(byte[] uid) {
		// Each delegating method repeats this null check first, so the exception is raised before
		// any command reaches the card; the message directs callers to set the object in
		// PlusSL1Factory.getPlusSL1.
		if(mifareClassic == null){
			throw new NotSupportedException("MIFARE Classic is not supported currently. Please set Android MifareClassic object in getPlusSL1 in PlusSL1Factory");
		}
		return mifareClassic.isFNUID(uid);
	}

	@Override
	public final boolean isRandomUID(byte[] uid) {
		if(mifareClassic == null){
			throw new NotSupportedException("MIFARE Classic is not supported currently. Please set Android MifareClassic object in getPlusSL1 in PlusSL1Factory");
		}
		return mifareClassic.isRandomUID(uid);
	}

	@Override
	public final int getSectorCount() {
		if(mifareClassic == null){
			throw new NotSupportedException("MIFARE Classic is not supported currently. Please set Android MifareClassic object in getPlusSL1 in PlusSL1Factory");
		}
		return mifareClassic.getSectorCount();
	}

	@Override
	public final int getBlockCount() {
		if(mifareClassic == null){
			throw new NotSupportedException("MIFARE Classic is not supported currently. Please set Android MifareClassic object in getPlusSL1 in PlusSL1Factory");
		}
		return mifareClassic.getBlockCount();
	}

	@Override
	public final int getBlockCountInSector(int sectorIndex) {
		if(mifareClassic == null){
			throw new NotSupportedException("MIFARE Classic is not supported currently. Please set Android MifareClassic object in getPlusSL1 in PlusSL1Factory");
		}
		return mifareClassic.getBlockCountInSector(sectorIndex);
	}

	@Override
	public final int blockToSector(int blockIndex) {
		if(mifareClassic == null){
			throw new NotSupportedException("MIFARE Classic is not supported currently. Please set Android MifareClassic object in getPlusSL1 in PlusSL1Factory");
		}
		return mifareClassic.blockToSector(blockIndex);
	}

	@Override
	public final int sectorToBlock(int sectorIndex) {
		if(mifareClassic == null){
			throw new NotSupportedException("MIFARE Classic is not supported currently. Please set Android MifareClassic object in getPlusSL1 in PlusSL1Factory");
		}
		return mifareClassic.sectorToBlock(sectorIndex);
	}

	/**
	 * Only forwards the sector and key; this method does no key length check and reports no
	 * failure of its own, leaving both to the IMFClassic implementation.
	 */
	@Override
	public final void authenticateSectorWithKeyA(int sectorIndex, byte[] key) {
		if(mifareClassic == null){
			throw new NotSupportedException("MIFARE Classic is not supported currently. Please set Android MifareClassic object in getPlusSL1 in PlusSL1Factory");
		}
		mifareClassic.authenticateSectorWithKeyA(sectorIndex, key);
		
	}

	@Override
	public final void authenticateSectorWithKeyB(int sectorIndex, byte[] key) {
		if(mifareClassic == null){
			throw new NotSupportedException("MIFARE Classic is not supported currently. Please set Android MifareClassic object in getPlusSL1 in PlusSL1Factory");
		}
		mifareClassic.authenticateSectorWithKeyB(sectorIndex, key);
	}

	@Override
	public final byte[] readBlock(int blockIndex) {
		if(mifareClassic == null){
			throw new NotSupportedException("MIFARE Classic is not supported currently. Please set Android MifareClassic object in getPlusSL1 in PlusSL1Factory");
		}
		return mifareClassic.readBlock(blockIndex);
	}

	@Override
	public final void writeBlock(int blockIndex, byte[] data) {
		if(mifareClassic == null){
			throw new NotSupportedException("MIFARE Classic is not supported currently. Please set Android MifareClassic object in getPlusSL1 in PlusSL1Factory");
		}
		mifareClassic.writeBlock(blockIndex, data);
	}

	/**
	 * Each value operation is forwarded on its own with nothing buffered here, so a sequence such
	 * as increment followed by transfer has to be made by the caller in that order.
	 */
	@Override
	public final void increment(int blockIndex, int value) {
		if(mifareClassic == null){
			throw new NotSupportedException("MIFARE Classic is not supported currently. Please set Android MifareClassic object in getPlusSL1 in PlusSL1Factory");
		}
		mifareClassic.increment(blockIndex, value);
	}

	@Override
	public final void decrement(int blockIndex, int value) {
		if(mifareClassic == null){
			throw new NotSupportedException("MIFARE Classic is not supported currently. Please set Android MifareClassic object in getPlusSL1 in PlusSL1Factory");
		}
		mifareClassic.decrement(blockIndex, value);
	}

	@Override
	public final void transfer(int blockIndex) {
		if(mifareClassic == null){
			throw new NotSupportedException("MIFARE Classic is not supported currently. Please set Android MifareClassic object in getPlusSL1 in PlusSL1Factory");
		}
		mifareClassic.transfer(blockIndex);
	}

	@Override
	public final void restore(int blockIndex) {
		if(mifareClassic == null){
			throw new NotSupportedException("MIFARE Classic is not supported currently. Please set Android MifareClassic object in getPlusSL1 in PlusSL1Factory");
		}
		mifareClassic.restore(blockIndex);
	}

	/**
	 * Unlike the other card operations this does not need mifareClassic: it goes straight to the
	 * superclass, so raw commands still reach the card when only CustomModules were supplied.
	 */
	@Override
	public final byte[] transceive(byte[] data) {
		return super.transceive(data);
	}

	/**
	 * The limit comes only from mifareClassic, so a caller using transceive without it cannot
	 * learn the limit here and gets NotSupportedException instead.
	 */
	@Override
	public final int getMaxTransceiveLength() {
		if(mifareClassic == null){
			throw new NotSupportedException("MIFARE Classic is not supported currently. Please set Android MifareClassic object in getPlusSL1 in PlusSL1Factory");
		}
		return mifareClassic.getMaxTransceiveLength();
	}

	@Override
	public final void setAuthConfig(int sectorIndex, byte[] keyA, byte[] accessBits, byte[] keyB) {
		if(mifareClassic == null){
			throw new NotSupportedException("MIFARE Classic is not supported currently. Please set Android MifareClassic object in getPlusSL1 in PlusSL1Factory");
		}
		mifareClassic.setAuthConfig(sectorIndex, keyA, accessBits, keyB);
	}

	/**
	 * The byte is passed through unchanged; its meaning is up to the IMFClassic implementation.
	 */
	@Override
	public final void personalizedUid(byte b) {
		if(mifareClassic == null){
			throw new NotSupportedException("MIFARE Classic is not supported currently. Please set Android MifareClassic object in getPlusSL1 in PlusSL1Factory");
		}
		mifareClassic.personalizedUid(b);		
	}	
	
	@Override
	public final byte[] getUID() {
		if(mifareClassic == null){
			throw new NotSupportedException("MIFARE Classic is not supported currently. Please set Android MifareClassic object in getPlusSL1 in PlusSL1Factory");
		}
		return mifareClassic.getUID();
	}

	@Override
	public final byte[] getManufacturerUID() {
		if(mifareClassic == null){
			throw new NotSupportedException("MIFARE Classic is not supported currently. Please set Android MifareClassic object in getPlusSL1 in PlusSL1Factory");
		}
		return mifareClassic.getManufacturerUID();
	}

	@Override
	public final boolean isNXP() {
		if(mifareClassic == null){
			throw new NotSupportedException("MIFARE Classic is not supported currently. Please set Android MifareClassic object in getPlusSL1 in PlusSL1Factory");
		}
		return mifareClassic.isNXP();
	}

	@Override
	public final byte[] getATQA() {
		if(mifareClassic == null){
			throw new NotSupportedException("MIFARE Classic is not supported currently. Please set Android MifareClassic object in getPlusSL1 in PlusSL1Factory");
		}
		return mifareClassic.getATQA();
	}

	@Override
	public final short getSAK() {
		if(mifareClassic == null){
			throw new NotSupportedException("MIFARE Classic is not supported currently. Please set Android MifareClassic object in getPlusSL1 in PlusSL1Factory");
		}
		return mifareClassic.getSAK();
	}

	@Override
	public final byte[] getManufacturerData() {
		if(mifareClassic == null){
			throw new NotSupportedException("MIFARE Classic is not supported currently. Please set Android MifareClassic object in getPlusSL1 in PlusSL1Factory");
		}
		return mifareClassic.getManufacturerData();
	}

	/**
	 * Returns the MIFARE Classic form of card details, not the IPlus.CardDetails that
	 * PlusEV1SL3Card builds, and has no fallback to the reader's protocol details.
	 */
	@Override
	public final IMFClassic.CardDetails getCardDetails() {
		if(mifareClassic == null){
			throw new NotSupportedException("Card details cannot be determined without MifareClassic support on the device. Please set Android MifareClassic object in getPlusSL1 in PlusSL1Factory to get this info");
		}
		return mifareClassic.getCardDetails();
	}

	/**
	 * Never throws NotSupportedException: it prefers the IMFClassic's reader and otherwise asks
	 * the transceive module held in modules, so both constructors yield a reader.
	 */
	@Override
	public final IReader getReader() {
		if(mifareClassic != null){
			return mifareClassic.getReader();	
		}
		else{
			return modules.getTransceive().getReader();
		}
	}		
	
	/**
	 * Delivery type has no source other than mifareClassic here, so it stays unknown without it.
	 */
	@Override
	public final String getDeliveryType() {
		if(mifareClassic == null){
			throw new NotSupportedException("Delivery type is unknown. Please set Android MifareClassic object in getPlusSL1 in PlusSL1Factory to get this info");
		}
		return mifareClassic.getDeliveryType();
	}
	
	/**
	 * Constant, so it works with either constructor and does not depend on anything read from the
	 * card.
	 */
	@Override
	public final CardType getType() {
		return CardType.PlusSL1;
	}

	/**
	 * Unlike PlusEV1SL3Card, which derives totalMemory from memorySize, this class can only report
	 * memory through mifareClassic.
	 */
	@Override
	public final int getTotalMemory() {
		if(mifareClassic == null){
			throw new NotSupportedException("Total memory is unknown. Please set Android MifareClassic object in getPlusSL1 in PlusSL1Factory to get this info");
		}
		return mifareClassic.getTotalMemory();
	}
	
	/**
	 * Always UNKNOWN: this class does not query the card to tell its subtype apart.
	 */
	@Override
	public final IPlus.SubType getPlusType() {
		return IPlus.SubType.UNKNOWN;
	}	
}
