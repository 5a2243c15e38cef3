package com.syvidex.nuentry;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.MenuItem;
import android.widget.ListAdapter;
import android.widget.RadioGroup;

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
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J20: the settings screen, opened from the main screen's menu, holds the settings the app reads.
 * J21: its printer entry finds the printer on the network and saves the one picked.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private static final String[] KEYS = {"pref_show_customer_id", "pref_show_data_capture",
            "pref_admit_order_enabled", "pref_nfc_pairing_enabled", "pref_nfc_pairing_mode",
            "pref_external_nfc_enabled", "pref_external_nfc_address", "pref_printer"};

    @After
    public void tearDown() {
        System.clearProperty("zebra.discovery.addresses");
    }

    @Test
    public void menuOpensSettingsAndASwitchChangesWhatTheAppReads() {
        SettingsActivity settings = openSettingsFromMainMenu();
        for (String key : KEYS) {
            assertNotNull(key, settings.findPreference(key));
        }
        assertTrue(App.getPreferences().getAdmitOrderEnabled());

        click(settings, "pref_admit_order_enabled");

        assertFalse(App.getPreferences().getAdmitOrderEnabled());
    }

    @Test
    public void printerPickerFindsThePrinterAndSavesIt() throws Exception {
        try (PrinterStandIn printer = new PrinterStandIn(622, true)) {
            System.setProperty("zebra.discovery.addresses", printer.getAddress());
            SettingsActivity settings = openSettingsFromMainMenu();

            click(settings, "pref_printer");
            AlertDialog dialog = (AlertDialog) ((PrinterCustomPreference) settings.findPreference("pref_printer")).getDialog();
            RadioGroup printers = dialog.findViewById(R.id.printersRadioGroup);
            long end = System.currentTimeMillis() + 10000;
            while (printers.getChildCount() < 2 && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            assertEquals(2, printers.getChildCount());
            printers.getChildAt(1).performClick();
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();

            PrinterConfiguration saved = PrinterConfiguration.fromString(App.getPreferences().getPrinter());
            assertEquals("127.0.0.1", saved.getAddress());
            assertEquals(printer.getPort(), saved.getPort());
            assertTrue(App.mainManager.getPrinterManager().isPrinterEnabled());
        }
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
