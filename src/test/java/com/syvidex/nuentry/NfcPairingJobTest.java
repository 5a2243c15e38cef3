package com.syvidex.nuentry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.syvidex.nuentry.nfc.LicenseCheckTest;
import com.syvidex.nuentry.nfcentry.pairing.PairingSuccessActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * On a pairing device at an event that pairs tags without credits, a ticket checked by its
 * barcode is paired with the next tag tapped, by the tag's UID; and the pairing statuses the
 * server computes from its data, as the ticket-check screen handles them.
 */
@RunWith(RobolectricTestRunner.class)
public class NfcPairingJobTest extends AppDriver {

    static final byte[] TAG_A = {4, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66};
    static final byte[] TAG_B = {4, 0x77, 0x66, 0x55, 0x44, 0x33, 0x22};

    @Before
    public void pairingDevice() {
        PreferenceManager.getDefaultSharedPreferences(App.getContext()).edit()
                .putBoolean("pref_nfc_pairing_enabled", true).commit();
    }

    /** The tag as Android hands it to the screen showing; the license is refused, so its UID. */
    void tap(TicketCheckActivity check, byte[] uid) {
        controllerOf(check).newIntent(LicenseCheckTest.tagIntent(uid));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Pairs and returns the success screen. */
    PairingSuccessActivity pair(EventActivity event, String barcode, byte[] uid) {
        TicketCheckActivity check = enterBarcode(event, barcode);
        assertEquals(View.VISIBLE, check.findViewById(R.id.pairMessageView).getVisibility());
        tap(check, uid);
        waitFor("pairing", check::isFinishing);
        assertFalse(check.progressDialog.isShowing());
        close(check);
        return next(check, PairingSuccessActivity.class);
    }

    @Test
    public void tappedTagIsPairedWithTheCheckedTicket() {
        EventActivity event = openEvent("Lantern Market", "B3002");
        PairingSuccessActivity success = pair(event, "B3001", TAG_A);
        assertEquals("Ivan Petrov", ((TextView) success.findViewById(R.id.customerName)).getText().toString());
        assertEquals("04112233445566", server.pairings.nfcIdOf("E3", "B3001"));
    }

    @Test
    public void aTagTappedOnTheCameraScanPageOpensNoCheck() {
        EventActivity event = openEvent("Lantern Market", "B3002");
        controllerOf(event).newIntent(LicenseCheckTest.tagIntent(TAG_A));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(event).getNextStartedActivity());
    }

    @Test
    public void statusesOfARepeatedPairing() {
        EventActivity event = openEvent("Lantern Market", "B3002");
        close(pair(event, "B3001", TAG_A));

        TicketCheckActivity check = enterBarcode(event, "B3001");
        tap(check, TAG_A);
        waitFor("answer", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals("This ticket is already paired with this NFC tag", alertMessage());
        confirm();
        close(check);

        // the customer's other ticket of the event
        check = enterBarcode(event, "B3002");
        tap(check, TAG_A);
        waitFor("answer", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals("This NFC tag is already paired with another ticket for this event, that belongs to the same customer",
                alertMessage());
        confirm();
        close(check);
        assertEquals(null, server.pairings.nfcIdOf("E3", "B3002"));

        // another tag for the paired ticket: paired again once confirmed
        check = enterBarcode(event, "B3001");
        tap(check, TAG_B);
        waitFor("answer", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals(App.getContext().getString(R.string.pair_again), alertMessage());
        confirm();
        waitFor("pairing", check::isFinishing);
        assertEquals("04776655443322", server.pairings.nfcIdOf("E3", "B3001"));
    }
}
