/*
 * Creates SL1 card objects for Plus and Plus EV1 cards, and getInstance returns one shared
 * factory. Each getter first checks that the Plus module is allowed and throws a RuntimeException
 * if not, then returns a new card object. The overloads that take an Android MifareClassic tag
 * first turn it into an IMFClassic through ClassicFactory and pass that to the card; the others
 * pass only the modules.
 */
package com.ralvelor.nfclib.plus;

import android.nfc.tech.MifareClassic;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.classic.ClassicFactory;
import com.ralvelor.nfclib.classic.IMFClassic;
import com.ralvelor.nfclib.license.LicenseManager;

/**
 * Factory Class to create the plus sl1 card.
 * 
 */

public class PlusSL1Factory {

	private static PlusSL1Factory instance;

	/**
	 * Method to return the instance object of PlusSL1Factory.
	 * 
	 * @return PlusSL1Factory Object
	 */
	public static synchronized PlusSL1Factory getInstance() {
		// getInstance is synchronized, so concurrent first calls create only one factory. Unlike
		// the getters, it does no license check.
		if (instance == null) {
			instance = new PlusSL1Factory();
			return instance;
		} else {
			return instance;
		}
	}

	/**
	 * Method to get the plusSL1
	 * 
	 * @param customModules Custom Module Input
	 * @param mifareClassic MifareClassic tag
	 * @return IPlusSL1 Object
	 */
	public IPlusSL1 getPlusSL1(CustomModules customModules, MifareClassic mifareClassic) {
		 if(!LicenseManager.isPlusAllowed())
		  {
		   throw new RuntimeException("Access for Plus EV1 SL1 module is not allowed.");
		  }
		// The tag is wrapped as an IMFClassic by the Classic factory and handed to the SL1 card
		// together with the modules.
		IMFClassic mifareCard = ClassicFactory.getInstance().getClassic(mifareClassic);
		return new PlusSL1Card(customModules,mifareCard);
	}
	public IPlusSL1 getPlusSL1(CustomModules customModules) {
		 if(!LicenseManager.isPlusAllowed())
		  {
		   throw new RuntimeException("Access for Plus EV1 SL1 module is not allowed.");
		  }
		return new PlusSL1Card(customModules);
	}

	public IPlusEV1SL1 getPlusEV1SL1(CustomModules customModules, MifareClassic mifareClassic) {
		if (!LicenseManager.isPlusAllowed()) {
			throw new RuntimeException("Access for Plus EV1 SL1 module is not allowed.");
		}
		IMFClassic mifareCard = ClassicFactory.getInstance().getClassic(mifareClassic);
		// EV1 cards get a PlusEV1SL1Wrapper instead of a PlusSL1Card, since the wrapper is the
		// object typed as IPlusEV1SL1.
		return new PlusEV1SL1Wrapper(customModules, mifareCard);
	}

	public IPlusEV1SL1 getPlusEV1SL1(CustomModules customModules) {
		if (!LicenseManager.isPlusAllowed()) {
			throw new RuntimeException("Access for Plus EV1 SL1 module is not allowed.");
		}
		return new PlusEV1SL1Wrapper(customModules);
	}	
}
