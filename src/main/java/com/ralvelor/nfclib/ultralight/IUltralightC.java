/*
 * authenticate takes an IKeyData, such as ICryptoGram.getKeyInfo returns, while program3DESkey
 * takes raw key bytes. Locking works on blocks of pages, addressed by page number.
 */
package com.ralvelor.nfclib.ultralight;

import com.ralvelor.nfclib.interfaces.IKeyData;

/**
 * The IUltralightC interface represents a MIFARE Ultralight C card: 3DES authentication, key
 * programming, counter and block locking.
 */
public interface IUltralightC extends IUltralight {

	public void authenticate(IKeyData key);

	public boolean isBlockOfPageLocked(int pageNo);

	public void lockBlockOfPage(int pageNo);

	public void program3DESkey(byte[] newKey);

	public void configurationMemoryAccess(int page42, byte page43);

	public int counterRead();

	public void counterIncrement(int value);

	public void lockBlockingOfAllDynamicPages();
}
