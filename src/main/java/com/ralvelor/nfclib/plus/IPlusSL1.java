package com.ralvelor.nfclib.plus;

import com.ralvelor.nfclib.classic.IMFClassic;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.IOriginalityChecker;

/**
 * Plus SL1 interface with all functionalities specific to PlusEV1SL1 and PlusSL1
 * 
 */
public interface IPlusSL1 extends IMFClassic,IOriginalityChecker {
	
	/**
	 * Get the plus card type.
	 * 
	 * @return SubType of the plus card.
	 */
	IPlus.SubType getPlusType();
	
	/**
	 * Try to switch SL1 mode to SL3 mode using CompatibleSL3Switch command for the AES key,
	 * This method will automatically does the Authentication using the key provided in the key object
	 * @param aesKey IKeyData for the AES-128 key
	 */
	void switchToSL3(IKeyData aesKey);
}
