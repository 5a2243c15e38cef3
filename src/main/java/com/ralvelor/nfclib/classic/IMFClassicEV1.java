/*
 * Adds an originality check and a load modulation setting to the sector card contract, both
 * reporting their outcome as a boolean.
 */
package com.ralvelor.nfclib.classic;

/**
 * A MIFARE Classic EV1 card: the Classic commands plus the originality check and the load
 * modulation setting.
 */
public interface IMFClassicEV1 extends IMFClassic {

	/**
	 * Load modulation strengths of the SET_MOD_TYPE command.
	 */
	public enum EnumLoadModulation {
		EnumLoadModulationLow,
		EnumLoadModulationHigh
	}

	public abstract boolean doOriginalityCheck();

	/**
	 * Takes a key together with the chosen strength, so the change is tied to that key.
	 */
	public abstract boolean setLoadModulationStrength(byte[] key, EnumLoadModulation enumLoadModulation);
}
