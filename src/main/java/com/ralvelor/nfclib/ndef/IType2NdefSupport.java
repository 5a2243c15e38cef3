package com.ralvelor.nfclib.ndef;

/**
 * Lets a caller check isT2T() before calling formatT2T().
 */
public interface IType2NdefSupport {
	
	/**
	 * This API formats the current tag to NFCForum type2 compatible NDEF format.
	 */
	public abstract void formatT2T();
	
	/**
	 * This API to be used to check modules for NFCForum Type2Tag compatibility.
	 * @return
	 * True  
	 * If the current module binary supports Ndef/T2T operations. 
	 *
	 * False
	 * If the current module binary doesn't provide the Ndef/T2T support.
	 */
	public abstract boolean isT2T();
}
