/*
 * Hands out Plus card objects and probes a connected card to tell which kind it is. The shared
 * factory comes from getInstance, which throws when the license check fails. Each getter then
 * checks the Plus permission and wraps the given modules in a new card object, or returns null
 * when no modules are given. Probing sends real commands to the card: the EV1 test requests the
 * version, and the SL0/SL3 test sends the one-byte commit command and compares the reply with the
 * SL3 status code.
 */
package com.ralvelor.nfclib.plus;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.interfaces.ILogger;
import com.ralvelor.nfclib.license.LicenseManager;

import java.util.Arrays;

/**
 * Factory Class for all Plus Versions.
 * 
 */
public class PlusFactory {

	private static PlusFactory instance = null;

	/**
	 * Method to get Instance.
	 * 
	 * @return PlusFactory Object
	 */
	public static PlusFactory getInstance() {
		// The license check runs on every call, before the shared instance is created or returned.
		if (!LicenseManager.isLicenseValid()) {
			throw new NxpNfcLibException("Access for PLUS Factory is not allowed.");
		}
		if (instance == null) {
			instance = new PlusFactory();

			return instance;

		} else {

			return instance;
		}
	}
	
	/**
	 * Returns null when customModules is null, and also when the license is not advanced. The Plus
	 * permission check throws only when modules are given.
	 */
	public IPlusSL3 getPlusSL3(CustomModules customModules){
		
		IPlusSL3 plusCard=null;
		if(customModules != null ){
			if(!LicenseManager.isPlusAllowed()){
				throw new NxpNfcLibException("Plus module is not allowed.");
			}
			if(LicenseManager.isAdvanced()) {
				plusCard=new PlusSL3Card(customModules);
			}
		}		
		return plusCard;
	}
	
	public IPlusSL0 getPlusSL0(CustomModules customModules){
		
		IPlusSL0 plusCard=null;
		if (customModules != null) {
			if (!LicenseManager.isPlusAllowed()) {
				throw new NxpNfcLibException(
						"Plus module is not allowed with this license file.");
			}
			plusCard = new PlusSL0Card(customModules);
		}
		return plusCard;
	}
	
	public IPlusEV1SL3 getPlusEV1SL3(CustomModules customModules){
		
		IPlusEV1SL3 plusCard=null;
		if (customModules != null) {
			if (!LicenseManager.isPlusAllowed()) {
				throw new NxpNfcLibException(
						"Plus module is not allowed with this license file.");
			}
			plusCard = new PlusEV1SL3Card(customModules);
		}
		return plusCard;
	}
	
	public IPlusEV1SL0 getPlusEV1SL0(CustomModules customModules){

		IPlusEV1SL0 plusCard=null;
		if (customModules != null) {
			if (!LicenseManager.isPlusAllowed()) {
				throw new NxpNfcLibException(
						"Plus module is not allowed with this license file.");
			}
			plusCard = new PlusEV1SL0Card(customModules);
		}
		return plusCard;
	}	
	
	/**
	 * Probe for Plus SL0.
	 * 
	 * @param customModules Custom Module Input
	 * @return boolean true for success, false for failure
	 */
	public boolean isCardPlusSL0(CustomModules customModules) {
		// The whole reply must equal the one-byte SL3 status code. Any other reply, including a
		// longer one that starts with that byte, counts as SL0.
		byte[] resApdu = customModules.getTransceive().apduExchange(new byte[] { AbstractPlus.commitCommand });
		if (Arrays.equals(resApdu, new byte[]{ AbstractPlus.sl3StatusCode })) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Gives the inverse of isCardPlusSL0 for the same reply, but sends the commit command to the
	 * card again.
	 */
	public boolean isCardPlusSL3(CustomModules customModules) {
		byte[] resApdu = customModules.getTransceive().apduExchange(new byte[] { AbstractPlus.commitCommand });
		if (Arrays.equals(resApdu, new byte[]{ AbstractPlus.sl3StatusCode })) {
			return true;
		} else {
			return false;
		}
	}
	
	public boolean isCardPlusEV1SL0(CustomModules customModules) {
		// && short-circuits, so the commit command goes to the card only after the version request
		// has succeeded.
		return isCardPlusEV1(customModules) && isCardPlusSL0(customModules);		
	}
	
	public boolean isCardPlusEV1SL3(CustomModules customModules) {
		return isCardPlusEV1(customModules) && isCardPlusSL3(customModules);
	}
		
	/**
	 * Method used to detect a Plus EV1 PICC.
	 * @return <code>true</code> if selected PICC was detected <code>false</code> if PICC was not detect or is not a Plus EV1
	 */
	public boolean isCardPlusEV1(CustomModules customModules){
		
		boolean isCardPlusEV1 = false;
		// A temporary EV1 SL3 card object is used only to send the version request. No license
		// check is made on this path.
		PlusEV1SL3Card plusCmd = new PlusEV1SL3Card(customModules);
		byte[] version = null;
		try {
			version = plusCmd.getVersion();
			if(version != null && version.length > 0)
				isCardPlusEV1 = true;
		} catch (NxpNfcLibException e) {
			// Only NxpNfcLibException is treated as "not EV1" and logged; other exceptions
			// propagate. A null or empty version also gives false.
			customModules.getLogger().log(ILogger.LogLevel.INFO, "PlusFactory", " card is not plus Ev1 ");
		}
		return isCardPlusEV1;
	}
}
