/*
 * Static flags read by the licence checks. Every product check needs licenseValid as well as its
 * own flag, so while licenseValid is false each returns false whatever its own flag holds.
 */
package com.ralvelor.nfclib.license;

/**
 * The entitlements of the library's licence, asked by the card factories before they hand out a
 * card object. No licence is held, and nothing here can grant one, so nothing is allowed.
 */
public final class LicenseManager {

    /**
     * All flags start false, and no method of this class writes them.
     */
    private static boolean licenseValid = false;
    private static boolean classicAllowed = false;
    private static boolean ultralightAllowed = false;
    private static boolean plusAllowed = false;
    private static boolean advanced = false;
    private static boolean desfireEV1Allowed = false;
    private static boolean desfireEV2Allowed = false;

    /** Number of licensed operations (authentications) done since start. */
    private static int counter = 0;

    /**
     * Private, so the class is used only through its static members.
     */
    private LicenseManager() {
        super();
    }

    public static boolean isLicenseValid() {
        return licenseValid;
    }

    public static boolean isClassicAllowed() {
        return licenseValid && classicAllowed;
    }

    public static boolean isUltralightAllowed() {
        return licenseValid && ultralightAllowed;
    }

    public static boolean isPlusAllowed() {
        return licenseValid && plusAllowed;
    }

    public static boolean isAdvanced() {
        return licenseValid && advanced;
    }

    public static boolean isDESFireEV1Allowed() {
        return licenseValid && desfireEV1Allowed;
    }

    public static boolean isDESFireEV2Allowed() {
        return licenseValid && desfireEV2Allowed;
    }

    /**
     * Synchronized on the class, so increments from several threads are not lost. The int wraps to
     * a negative value after Integer.MAX_VALUE increments.
     */
    public static synchronized void incrementCounter() {
        counter++;
    }
}
