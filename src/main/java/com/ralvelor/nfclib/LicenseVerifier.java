package com.ralvelor.nfclib;

import android.app.Activity;

import com.ralvelor.nfclib.interfaces.ICryptoGram;

/**
 * Verifies the package key given to {@link NxpNfcLib#registerActivity} for this device and app.
 */
class LicenseVerifier {

    /** AES-CBC engine for the licence kept on the device. */
    private final ICryptoGram aesCbc;

    LicenseVerifier(ICryptoGram aesCbc) {
        this.aesCbc = aesCbc;
    }

    /**
     * The online registration is issue 4. Until it is written the key counts as refused: the
     * library stays unregistered, so no card operation passes the check. Nothing is thrown here,
     * because the app only catches NxpNfcLibException around registerActivity.
     */
    void checkLicense(Activity activity) {
        NxpNfcLib.registrationFailed = true;
    }
}
