/*
 * Adds sleep mode and field detect configuration to the NTAG213/215/216 interface.
 */
package com.ralvelor.nfclib.ntag;

/**
 * NTAG213F/216F specific commands.
 */
public interface INTag213F216F extends INTag213215216 {

	void enableSleepMode(boolean enable);

	void enableFieldConfiguration(NTag213F216F.FieldDetectConfig fdetType);
}
