package com.ralvelor.nfclib.classic;

import android.nfc.tech.MifareClassic;

import com.ralvelor.nfclib.license.LicenseManager;

/**
 * Factory class to obtain implementation of MIFARE Classic
 */
public class ClassicFactory {
	
	/** Single instance of {@link ClassicFactory} */
	private static ClassicFactory instance = null;

	/**
	 * Default Constructor
	 */
	private ClassicFactory() {
	}

	/**
	 * Returns the singleton implementation of {@link ClassicFactory}
	 * @return {@link ClassicFactory}
	 */
	public static synchronized ClassicFactory getInstance() {
		if (instance == null)
			instance = new ClassicFactory();
		return instance;
	}

	/**
	 * Provides implementation of {@link IMFClassic} to perform operations on Classic
	 * @param mfc
	 * @return {@code instance} of IMFClassic if the license is valid
	 * @throws RuntimeException if access to the Classic module is not allowed
	 */
    public IMFClassic getClassic(MifareClassic mfc) {
        // The licence is checked on every call, not once, so a licence change takes effect for the
        // next card object.
        if (!LicenseManager.isClassicAllowed()) {
            throw new RuntimeException("Access for Classic module is not allowed.");
        }

        // Each call wraps the given MifareClassic in a new object; the constructor also overwrites
        // the shared static handle in MFClassic.
        return new MFClassic(mfc);
    }
    /**
     * Provides implementantion of {@link IMFClassicEV1} to perform operations on EV1
     * @param mfc
     * @return {@code instance} of IMFClassicEV1 if the license is valid
     * @throws RuntimeException if access to the Classic module is not allowed
     */
    public IMFClassicEV1 getClassicEV1(MifareClassic mfc) {
        if (!LicenseManager.isClassicAllowed()) {
            throw new RuntimeException("Access for Classic module is not allowed.");
        }

        // Same licence gate as getClassic; EV1 objects share the Classic licence.
        return new MFClassicEV1(mfc);
    }
}
