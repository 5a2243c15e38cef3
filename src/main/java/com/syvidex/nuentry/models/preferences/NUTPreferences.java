/*
 * Typed reads and writes of user settings in the app's default SharedPreferences under fixed keys.
 * Each call fetches the store again from the application context, so the object holds no state and
 * any instance reads the same values. When a key is unset, most flags read as off, admit order
 * reads as on, pairing mode reads as pair only, and the printer and reader address read as null.
 */
package com.syvidex.nuentry.models.preferences;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.syvidex.nuentry.App;

public class NUTPreferences {
    private static final String PREF_SHOW_CUSTOMER_ID = "pref_show_customer_id";
    private static final String PREF_SHOW_DATA_CAPTURE = "pref_show_data_capture";
    private static final String PREF_NFC_PAIRING_ENABLED = "pref_nfc_pairing_enabled";
    private static final String PREF_NFC_PAIRING_MODE = "pref_nfc_pairing_mode";
    private static final String PREF_EXTERNAL_NFC_ENABLED = "pref_external_nfc_enabled";
    private static final String PREF_EXTERNAL_NFC_ADDRESS = "pref_external_nfc_address";
    private static final String PREF_ADMIT_ORDER_ENABLED = "pref_admit_order_enabled";
    private static final String PREF_PRINTER = "pref_printer";
    private static final String PAIR_ONLY = "pair_only";
    public static final String PAIR_AND_ADMIT = "pair_and_admit";

    private SharedPreferences getSharedPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(App.getContext());
    }

    public boolean getShowCustomerIdEnabled() {
        return getSharedPreferences().getBoolean(PREF_SHOW_CUSTOMER_ID, false);
    }

    public boolean getShowDataCaptureEnabled() { return getSharedPreferences().getBoolean(PREF_SHOW_DATA_CAPTURE, false); }

    public boolean getAdmitOrderEnabled() { return getSharedPreferences().getBoolean(PREF_ADMIT_ORDER_ENABLED, true); }

    public boolean getNfcPairingDeviceEnabled() { return getSharedPreferences().getBoolean(PREF_NFC_PAIRING_ENABLED, false); }

    public String getNfcPairingMode() { return getSharedPreferences().getString(PREF_NFC_PAIRING_MODE, PAIR_ONLY); }

    /**
     * Null until a printer has been chosen.
     */
    public String getPrinter() { return getSharedPreferences().getString(PREF_PRINTER, null); }

    /**
     * A plain string match, so the default pair-only mode and any other stored value read as
     * false.
     */
    public boolean isPairAndAdmitEnabled() { return getNfcPairingMode().equals(PAIR_AND_ADMIT); }

    public boolean getExternalNfcReaderEnabled() { return getSharedPreferences().getBoolean(PREF_EXTERNAL_NFC_ENABLED, false); }

    public void setExternalNfcReaderEnabled(boolean value) {
        // apply() updates the in-memory values at once and writes to disk later without reporting
        // a failed write.
        getSharedPreferences().edit().putBoolean(PREF_EXTERNAL_NFC_ENABLED, value ).apply();
    }

    public String getPrefExternalNfcAddress() { return getSharedPreferences().getString(PREF_EXTERNAL_NFC_ADDRESS, null); }

    public void setExternalNfcReaderAddress(String address) {
        getSharedPreferences().edit().putString(PREF_EXTERNAL_NFC_ADDRESS, address).apply();
    }
}
