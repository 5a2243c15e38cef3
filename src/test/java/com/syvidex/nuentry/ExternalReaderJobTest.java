package com.syvidex.nuentry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;

import com.ralvelor.nfclib.sim.SimulatedClassicCard;
import com.syvidex.nuentry.nfc.NfcCustomer;
import com.syvidex.nuentry.nfc.NfcTicket;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;

import stubs.reader.CardReaderStandIn;

/**
 * With the external reader switched on in the settings, the app's start connects to the
 * reader, authenticates and polls (or, for the contact reader, bonds first); a card put on the
 * reader reaches the scan screen and the ticket check like a phone-NFC tap.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExternalReaderJobTest.ReaderSetApp.class)
public class ExternalReaderJobTest extends AppDriver {

    private static final String ADDRESS = "00:11:22:33:44:55";
    /** The master key the app gives every reader type; the stand-ins are set to it. */
    private static final byte[] KEY = "ACR1255U-J1 Auth".getBytes(StandardCharsets.US_ASCII);
    /**
     * Static because the Application instance creates it and the tests read it; each app start
     * replaces it.
     */
    private static CardReaderStandIn reader;

    /** The app, started with the reader's address saved and the reader switched on. */
    public static class ReaderSetApp extends App {
        @Override
        public void onCreate() {
            // commit writes synchronously, so the values are stored before super.onCreate starts
            // the app.
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putBoolean("pref_external_nfc_enabled", true)
                    .putString("pref_external_nfc_address", ADDRESS).commit();
            reader = newReader();
            // Attached before super.onCreate so the app's start finds the reader.
            reader.attach(this);
            super.onCreate();
        }

        /**
         * Overridden by the subclass to choose the kind of reader.
         */
        CardReaderStandIn newReader() {
            return new CardReaderStandIn(ADDRESS, KEY);
        }
    }

    /** The same with the contact reader on that address. */
    public static class ContactReaderSetApp extends ReaderSetApp {
        @Override
        CardReaderStandIn newReader() {
            return CardReaderStandIn.contactReader(ADDRESS, KEY);
        }
    }

    @Test
    public void cardOnTheReaderReachesTheScanScreenAndTheTicketCheck() {
        EventActivity event = openEvent("Summer Festival", "B4001");
        // The driver authenticates 1 s after it found the reader, on the main looper's clock.
        waitFor("authentication", reader::isAuthenticated);
        // After authenticating, the driver polls the reader for cards.
        assertTrue(reader.isPolling());
        cardReachesTheTicketCheck(event);
    }

    /** The contact reader takes notifications only once bonded, which the app starts when it finds it. */
    @Test
    @Config(application = ContactReaderSetApp.class)
    public void contactReaderBondsAndItsCardReachesTheTicketCheck() {
        EventActivity event = openEvent("Summer Festival", "B4001");
        waitFor("authentication", reader::isAuthenticated);
        cardReachesTheTicketCheck(event);
    }

    private void cardReachesTheTicketCheck(EventActivity event) {
        // A wristband holding the festival ticket, its sectors keyed with the company's NFC key.
        SimulatedClassicCard card = new SimulatedClassicCard(new byte[] {0x04, 0x51, 0x62, 0x73}, 0x08, false);
        // The sector key is the first six bytes of the SHA-1 digest, which is the length of a
        // classic sector key.
        byte[] key = Arrays.copyOf(DigestUtils.sha1("harbour-100-key"), 6);
        // Sectors 1 to 3 are keyed with the same key and transport access bits.
        for (int sector = 1; sector <= 3; sector++) {
            card.setTrailer(sector, key, SimulatedClassicCard.TRANSPORT_ACCESS, key);
        }
        byte[] customer = new NfcCustomer("CU10", null, "Jo Kim").toBytes();
        byte[] ticket = new NfcTicket("T41", "E4", "B4001", 0, "TT5", new Date()).toBytes();
        // Each record fills three 16-byte blocks: the customer goes in blocks 4 to 6 and the
        // ticket in 12 to 14, which skips blocks 7 and 15, the trailers of sectors 1 and 3;
        // copyOfRange pads with zeros past the end of a short record.
        for (int block = 0; block < 3; block++) {
            card.setBlock(4 + block, Arrays.copyOfRange(customer, block * 16, block * 16 + 16));
            card.setBlock(12 + block, Arrays.copyOfRange(ticket, block * 16, block * 16 + 16));
        }
        reader.putCard(card);

        // The scan screen starts the ticket check with the barcode and the raw NFC data as extras.
        waitFor("ticket check", () -> shadowOf(event).peekNextStartedActivity() != null);
        assertEquals("B4001", shadowOf(event).peekNextStartedActivity().getStringExtra("TicketCheckActivity.barcode"));
        assertTrue(shadowOf(event).peekNextStartedActivity().hasExtra("TicketCheckActivity.nfcdata"));
        TicketCheckActivity check = next(event, TicketCheckActivity.class);
        // The label is empty until the check answers.
        waitFor("check of the card", () -> label(check).length() > 0);
        assertEquals("Ticket Valid", label(check));
        // The scan screen flipped the admitted flag in the card's ticket (block 14), and the
        // admission reaches the server.
        assertEquals(1, card.block(14)[0]);
        // The admission is uploaded asynchronously.
        waitFor("admission at the server", () -> server.admissions().size() == 1);
        assertEquals("B4001 admitted", server.admissions().get(0).barcode + " " + server.admissions().get(0).result);
    }
}
