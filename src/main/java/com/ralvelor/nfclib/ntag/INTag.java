/*
 * Shared base of the NTAG interfaces, combining card identity, NDEF read and write, and Type 2
 * NDEF support. getDeliveryType and getTotalMemory restate ICard's declarations.
 */
package com.ralvelor.nfclib.ntag;

import com.ralvelor.nfclib.interfaces.ICard;
import com.ralvelor.nfclib.interfaces.IReader;
import com.ralvelor.nfclib.ndef.INdefOperations;
import com.ralvelor.nfclib.ndef.IType2NdefSupport;

/**
 * Members common to all NTAG cards.
 */
public interface INTag extends ICard, INdefOperations, IType2NdefSupport {

	IReader getReader();

	void disableLockingAndConfiguration();

	String getDeliveryType();

	int getTotalMemory();
}
