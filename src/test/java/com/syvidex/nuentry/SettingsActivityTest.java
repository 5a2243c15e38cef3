package com.syvidex.nuentry;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.DialogPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.MenuItem;
import android.widget.ListAdapter;
import android.widget.RadioGroup;

import com.syvidex.nuentry.models.preferences.NUTPreferences;
import com.syvidex.nuentry.printer.PrinterConfiguration;
import com.syvidex.nuentry.printer.PrinterCustomPreference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

import stubs.printer.PrinterStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings screen, opened from the main screen's menu, sets what NUTPreferences reads
 * (the printer through its picker).
 * Its printer entry finds the printer on the network and saves the one picked.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @After
    public void tearDown() {
        System.clearProperty("zebra.discovery.addresses");
    }

    @Test
    public void menuOpensSettingsWhoseEntriesSetWhatTheAppReads() {
        SettingsActivity settings = openSettingsFromMainMenu();
        for (String key : new String[]{"pref_show_customer_id", "pref_show_data_capture", "pref_admit_order_enabled",
                "pref_nfc_pairing_enabled", "pref_external_nfc_enabled"}) {
            click(settings, key);
        }
        click(settings, "pref_nfc_pairing_mode");
        ((AlertDialog) ((DialogPreference) settings.findPreference("pref_nfc_pairing_mode")).getDialog())
                .getListView().performItemClick(null, 1, 1);
        click(settings, "pref_external_nfc_address");
        EditTextPreference address = (EditTextPreference) settings.findPreference("pref_external_nfc_address");
        address.getEditText().setText("AA:BB:CC:DD:EE:FF");
        press(address, DialogInterface.BUTTON_POSITIVE);

        NUTPreferences preferences = App.getPreferences();
        assertTrue(preferences.getShowCustomerIdEnabled());
        assertTrue(preferences.getShowDataCaptureEnabled());
        assertFalse(preferences.getAdmitOrderEnabled());
        assertTrue(preferences.getNfcPairingDeviceEnabled());
        assertTrue(preferences.getExternalNfcReaderEnabled());
        assertTrue(preferences.isPairAndAdmitEnabled());
        assertEquals("AA:BB:CC:DD:EE:FF", preferences.getPrefExternalNfcAddress());
    }

    @Test
    public void printerPickerFindsThePrinterAndSavesIt() throws Exception {
        try (PrinterStandIn printer = new PrinterStandIn(622, true)) {
            press(pickPrinter(printer), DialogInterface.BUTTON_POSITIVE);

            PrinterConfiguration saved = PrinterConfiguration.fromString(App.getPreferences().getPrinter());
            assertEquals("127.0.0.1", saved.getAddress());
            assertEquals(printer.getPort(), saved.getPort());
            assertTrue(App.mainManager.getPrinterManager().isPrinterEnabled());
        }
    }

    @Test
    public void cancellingThePrinterPickerShowsTheSavedPrinter() throws Exception {
        try (PrinterStandIn printer = new PrinterStandIn(622, true)) {
            PrinterCustomPreference preference = pickPrinter(printer);
            press(preference, DialogInterface.BUTTON_NEGATIVE);

            assertNull(App.getPreferences().getPrinter());
            assertEquals("Not connected", preference.getSummary());
        }
    }

    /** Opens the settings' printer entry and picks the printer discovery finds on this machine. */
    private static PrinterCustomPreference pickPrinter(PrinterStandIn printer) {
        System.setProperty("zebra.discovery.addresses", printer.getAddress());
        SettingsActivity settings = openSettingsFromMainMenu();
        click(settings, "pref_printer");
        PrinterCustomPreference preference = (PrinterCustomPreference) settings.findPreference("pref_printer");
        RadioGroup printers = preference.getDialog().findViewById(R.id.printersRadioGroup);
        AppDriver.waitFor("discovered printer", () -> printers.getChildCount() == 2);
        printers.getChildAt(1).performClick();
        return preference;
    }

    /** Taps a button of the preference's dialog. */
    private static void press(DialogPreference preference, int button) {
        ((AlertDialog) preference.getDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static SettingsActivity openSettingsFromMainMenu() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        shadowOf(main).getNextStartedActivity();
        RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle().toString().equals(main.getString(R.string.settings))) {
                main.onOptionsItemSelected(item);
            }
        }
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
    }

    /** Taps the preference's row in the settings list. */
    private static void click(PreferenceActivity settings, String key) {
        Preference preference = settings.findPreference(key);
        ListAdapter rows = settings.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i) == preference) {
                settings.getListView().performItemClick(null, i, i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
