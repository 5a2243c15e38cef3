/*
 * Adds counter control and reading, counter password protection, modulation control and
 * dynamic-page lock blocking to the INTag210 operations, and redeclares a few of them.
 */
package com.ralvelor.nfclib.ntag;

public interface INTag213215216 extends INTag210Extension {

	void enableCounter(boolean enable);
	NTag210.CardDetails getCardDetails();
	int counterRead();
	void enableMirroring(NTag210.MirrorType mirrorType, int mirrorPage, byte bytePosition);
	void enableCounterPwdProtection(boolean b);
	void enableModulation(boolean enable);
	void lockTheBlockingOfAllDynamicPages();
	void makeCardReadOnly();
}
