package com.syvidex.nuentry.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import com.ralvelor.nfclib.NxpNfcLib;
import com.ralvelor.nfclib.classic.ClassicFactory;
import com.ralvelor.nfclib.desfire.DESFireFactory;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.license.LicenseServerStandIn;

/**
 * The package key is registered with the license server, which refuses it; the library stays
 * unregistered and detection and the factories refuse (NfcScanJobTest reads a tag by its UID). The
 * distinct instrumentation config gives this class its own sandbox, so the library's static state
 * is that of an app start before any registration.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "stubs.license")
public class LicenseCheckTest {

    static final byte[] UID = {0x04, (byte) 0xA1, 0x0B, 0x52, (byte) 0xC3, 0x5D, (byte) 0x80};

    /** An NFC-A tag (an NTAG-like chip, ATQA 0x0044, SAK 0) as Android hands it to an activity. */
    public static Intent tagIntent(byte[] uid) {
        Bundle nfcA = new Bundle();
        nfcA.putShort("sak", (short) 0);
        nfcA.putByteArray("atqa", new byte[] {0x44, 0x00});
        Tag tag = new Tag(uid, new int[] {TagTechnology.NFC_A}, new Bundle[] {nfcA}, 1, 0L, null);
        return new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
    }

    @Test
    public void refusedKeyLeavesTheLibraryUnregistered() throws Exception {
        LicenseServerStandIn licenseServer = new LicenseServerStandIn();
        System.setProperty("com.ralvelor.nfclib.licenseServer", licenseServer.url());
        try {
            Activity activity = Robolectric.setupActivity(Activity.class);
            NfcManager nfcManager = new NfcManager("company key");
            nfcManager.onCreate(activity);

            assertEquals(1, licenseServer.registrations().size());
            JSONObject registration = new JSONObject(licenseServer.registrations().get(0));
            assertEquals(NfcManager.packageKey, registration.getString("key"));
            assertEquals("com.syvidex.nuentry", registration.getString("package"));

            NxpNfcLib library = NxpNfcLib.getInstance();
            assertFalse(library.isActivityRegistered());
            try {
                library.getCardType(tagIntent(UID));
                fail("detection after a refused registration");
            } catch (NxpNfcLibException expected) {
            }
            try {
                DESFireFactory.getInstance();
                fail("DESFire factory without a license");
            } catch (NxpNfcLibException expected) {
            }
            try {
                ClassicFactory.getInstance().getClassicEV1(null);
                fail("Classic factory without a license");
            } catch (RuntimeException expected) {
                assertEquals("Access for Classic module is not allowed.", expected.getMessage());
            }
            // registering again does not ask the server again: the refusal stands
            nfcManager.onCreate(activity);
            assertEquals(1, licenseServer.registrations().size());
        } finally {
            System.clearProperty("com.ralvelor.nfclib.licenseServer");
            licenseServer.stop();
        }
    }
}
