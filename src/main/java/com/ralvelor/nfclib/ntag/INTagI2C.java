/*
 * Adds the NTAG I2C commands for sectors, configuration and session registers, SRAM and
 * pass-through. Most switches take a boolean, and the field detect choices take enum values nested
 * in NTagI2C. Configuration and session registers are read as byte arrays, and configuration bytes
 * are written back as an array.
 */
package com.ralvelor.nfclib.ntag;

/**
 * NTAG I2C specific commands: sectors, configuration and session registers, SRAM and pass-through.
 */
public interface INTagI2C extends INTag {

	NTagI2C.CardDetails getCardDetails();

	byte[] getVersion();

	byte[] fastRead(int firstPage, int lastPage);

	void sectorSelect(byte sectorNo);

	void lockBlockOfPage(int address);

	boolean isBlockOfPageLocked(int address);

	void blockDynamicLocking(int address);

	byte[] getConfigBytes();

	void writeConfigBytes(byte[] data);

	byte[] getSessionBytes();

	void enableSoftResetI2cRepeatedStart(boolean enable);

	void enableI2CClockStretching(boolean enable);

	void enablePassMode(boolean enable);

	void enableSRamMirroring(boolean enable);

	void setSRamMirrorPage(int page);

	void setConfigFDON(NTagI2C.FieldDetectOnOptions option);

	void setConfigFDOFF(NTagI2C.FieldDetectOFFOptions option);

	void enablePassModeDataDirection(boolean enable);

	byte[] readFixedSramMirrorData();

	void setLastNDEFPage(int ndefPage);

	/**
	 * The timer value is passed as two separate bytes.
	 */
	void setWatchDogTimer(byte value1, byte value2);

	void configRegLock(byte value);

	void makeCardReadOnly();

	void lockTheBlockingOfAllDynamicPages();
}
