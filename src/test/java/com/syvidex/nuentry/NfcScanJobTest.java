package com.syvidex.nuentry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;

import com.ralvelor.nfclib.NxpNfcLib;
import com.syvidex.nuentry.nfc.LicenseCheckTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNfcAdapter;

import stubs.license.LicenseServerStandIn;

/**
 * With the license refused, a tag delivered to the event screen is read by its UID, checked
 * as the ticket with that nfc-id, and admitted.
 */
@RunWith(RobolectricTestRunner.class)
public class NfcScanJobTest extends AppDriver {

    @Test
    public void tagUidOpensTheCheckOfItsTicketWhichIsAdmitted() throws Exception {
        LicenseServerStandIn licenseServer = new LicenseServerStandIn();
        System.setProperty("com.ralvelor.nfclib.licenseServer", licenseServer.url());
        try {
            ShadowNfcAdapter.setNfcHardwareExists(true);
            shadowOf(App.getContext().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
            EventActivity event = openEvent("Dockside Run", "B2002");
            assertFalse(NxpNfcLib.getInstance().isActivityRegistered());
            // The screen showing receives the tags (foreground dispatch): the NFC service adds
            // the tag to the screen's intent and it arrives as a new intent.
            ShadowNfcAdapter adapter = shadowOf(NfcAdapter.getDefaultAdapter(event));
            assertSame(event, adapter.getEnabledActivity());
            adapter.getIntent().send(event, 0, LicenseCheckTest.tagIntent(new byte[] {4, -95, -78, -61, -44, -27, -10}));
            Intent delivered = shadowOf(event).getNextStartedActivity();
            assertEquals(EventActivity.class.getName(), delivered.getComponent().getClassName());
            controllerOf(event).newIntent(delivered);
            TicketCheckActivity check = next(event, TicketCheckActivity.class);
            assertEquals("04A1B2C3D4E5F6", check.getIntent().getStringExtra(TicketCheckActivity.NFC_ID));
            waitFor("check", () -> label(check).length() > 0);
            assertEquals("Ticket Valid", label(check));
            assertTrue(hasText(layOut(check.findViewById(R.id.ticketData)), "Gus Young"));

            check.findViewById(R.id.admitTicketButton).performClick();
            waitFor("upload", () -> server.admissions().size() == 1);
            assertEquals("B2001", server.admissions().get(0).barcode);
            assertEquals("admitted", server.admissions().get(0).result);
        } finally {
            System.clearProperty("com.ralvelor.nfclib.licenseServer");
            licenseServer.stop();
        }
    }
}
