/*
 * NTAG203 commands: a counter that is read or incremented by a value, and lock operations
 * addressed by page. getCardDetails returns NTag203x's own details type.
 */
package com.ralvelor.nfclib.ntag;

/**
 * NTAG203 specific commands.
 */
public interface INTag203x extends INTag {

	NTag203x.CardDetails getCardDetails();

	int counterRead();

	void counterIncrement(int value);

	void lockBlockOfPage(int pageAddress);

	void blockDynamicLocking(int pageAddress);

	boolean isBlockOfPageLocked(int pageAddress);

	void makeCardReadOnly();

	void lockTheBlockingOfAllDynamicPages();
}
