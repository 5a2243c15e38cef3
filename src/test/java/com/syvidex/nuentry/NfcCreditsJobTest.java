/*
 * Tests credits cards on the scan path and the ticket-pairing path, using simulated MIFARE Classic
 * and DESFire cards wrapped in the app's tag classes. Each test opens an event and prepares a card
 * through the same NfcTag methods the app uses. It then hands the card to a screen's NFC manager
 * with tap, which calls the private cardDetected method and drains the main looper. pairOnto
 * chains barcode entry, a tap, an optional confirmation and the success screen; the pairing tests
 * first turn on the pairing preference, and the stub server records admissions, pairings and
 * cash-outs for the assertions.
 */
package com.syvidex.nuentry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.nfc.tech.MifareClassic;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.ralvelor.nfclib.classic.MFClassicEV1;
import com.ralvelor.nfclib.desfire.DesfireOverSim;
import com.ralvelor.nfclib.sim.SimulatedClassicCard;
import com.ralvelor.nfclib.sim.SimulatedDesfireCard;
import com.ralvelor.nfclib.utils.Utilities;
import com.syvidex.nuentry.nfc.NfcCustomer;
import com.syvidex.nuentry.nfc.NfcManager;
import com.syvidex.nuentry.nfc.NfcTag;
import com.syvidex.nuentry.nfc.NfcTagClassicEV1;
import com.syvidex.nuentry.nfc.NfcTagDesFireEv1;
import com.syvidex.nuentry.nfc.NfcTicket;
import com.syvidex.nuentry.nfcentry.pairing.PairingSuccessActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Date;

import stubs.server.Pairings;
import stubs.server.TicketingServer;

/**
 * Behind the licence (never passed here: the card objects are made as their factories make them
 * after the check, over simulated cards). Credits cards read, checked, flipped to admitted and
 * admitted; a ticket paired with credits onto a blank card, and the statuses of the credit
 * pairing.
 */
@RunWith(RobolectricTestRunner.class)
public class NfcCreditsJobTest extends AppDriver {

    /**
     * Wraps the simulated card as a platform MifareClassic, together with the company key the app
     * uses for the card.
     */
    static NfcTag classic(SimulatedClassicCard card) {
        return new NfcTagClassicEV1(new MFClassicEV1(MifareClassic.get(card.tag())), App.mainManager.getCompanyKey());
    }

    static NfcTag desfire(SimulatedDesfireCard card) {
        return new NfcTagDesFireEv1(DesfireOverSim.ev1(card), App.mainManager.getCompanyKey());
    }

    /** The card handed to the screen's NFC manager delegate, as NfcManager.cardLogic does. */
    static void tap(Activity screen, NfcTag tag) throws Exception {
        // getDeclaredField ignores superclasses, so the screen's own class must declare
        // nfcManager.
        Field nfcManager = screen.getClass().getDeclaredField("nfcManager");
        nfcManager.setAccessible(true);
        Method cardDetected = NfcManager.class.getDeclaredMethod("cardDetected", NfcTag.class);
        cardDetected.setAccessible(true);
        cardDetected.invoke(nfcManager.get(screen), tag);
        // Idling the main looper runs the work cardDetected posted, so the next step sees its
        // result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Pairs the ticket onto the card, confirming the question (a string id) if one is given. */
    PairingSuccessActivity pairOnto(EventActivity event, String barcode, NfcTag card, int question) throws Exception {
        TicketCheckActivity check = enterBarcode(event, barcode);
        tap(check, card);
        // 0 means no question is expected; otherwise the value is a string resource id whose text
        // must match the dialog message before it is confirmed.
        if (question != 0) {
            waitFor("question", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
            assertEquals(App.getContext().getString(question), alertMessage());
            confirm();
        }
        // The check screen finishes when pairing is done; the success screen it started is then
        // taken.
        waitFor("pairing", check::isFinishing);
        close(check);
        return next(check, PairingSuccessActivity.class);
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void creditsCardsAreReadCheckedFlippedAndAdmitted() throws Exception {
        EventActivity event = openEvent("Summer Festival", "B4002");
        SimulatedClassicCard classicCard = new SimulatedClassicCard(new byte[] {4, 1, 2, 3, 4, 5, 6}, 0x08, true);
        SimulatedDesfireCard desfireCard = new SimulatedDesfireCard(false);
        for (String barcode : new String[] {"B4001", "B4002"}) {
            // The first pass writes a classic card and the second a DESFire card, each holding one
            // festival ticket that is not yet admitted.
            boolean onClassic = barcode.equals("B4001");
            NfcTag card = onClassic ? classic(classicCard) : desfire(desfireCard);
            card.connect();
            card.personalize();
            card.setCustomer(new NfcCustomer(onClassic ? "CU10" : "CU11", null, onClassic ? "Jo Kim" : "Lea Moreau"));
            card.setTicket(new NfcTicket(onClassic ? "T41" : "T42", "E4", barcode, 0, "TT5", new Date()));
            card.close();

            // The tap gets a new tag object, as each physical tap yields one.
            tap(event, onClassic ? classic(classicCard) : desfire(desfireCard));
            waitFor("check of " + barcode, () -> shadowOf(event).peekNextStartedActivity() != null);
            TicketCheckActivity check = next(event, TicketCheckActivity.class);
            waitFor("check", () -> label(check).length() > 0);
            assertEquals("Ticket Valid", label(check));
            assertEquals(View.VISIBLE, check.findViewById(R.id.justAdmittedView).getVisibility());
            // Reading the card back shows that the admitted flag was written to it.
            NfcTag read = onClassic ? classic(classicCard) : desfire(desfireCard);
            read.connect();
            assertEquals(1, read.getTicket().getAdmitted());
            assertEquals(barcode, read.getTicket().getBarcode());
            // Other admissions may be recorded, so the list is searched for this barcode's
            // admission.
            waitFor("upload", () -> {
                for (TicketingServer.Admission admission : server.admissions()) {
                    if (admission.barcode.equals(barcode) && admission.result.equals("admitted")) return true;
                }
                return false;
            });
            close(check);
        }
        // an admitted card tapped again
        tap(event, classic(classicCard));
        waitFor("second check", () -> shadowOf(event).peekNextStartedActivity() != null);
        TicketCheckActivity again = next(event, TicketCheckActivity.class);
        waitFor("check", () -> label(again).length() > 0);
        // Because the card is flagged admitted, the second tap reads already scanned.
        assertEquals("Already Scanned", label(again));
    }

    @Test
    public void ticketPairedWithCreditsIsWrittenOntoABlankCard() throws Exception {
        // Enables pairing, which the check screen's tap path needs for this test.
        PreferenceManager.getDefaultSharedPreferences(App.getContext()).edit()
                .putBoolean("pref_nfc_pairing_enabled", true).commit();
        EventActivity event = openEvent("Summer Festival", "B4002");
        SimulatedDesfireCard card = new SimulatedDesfireCard(false);
        PairingSuccessActivity success = pairOnto(event, "B4001", desfire(card), 0);
        assertEquals("Jo Kim", text(success, R.id.customerName));
        // The paired ticket brings 20.00 credits.
        assertTrue(text(success, R.id.credits).startsWith("20.00"));

        NfcTag read = desfire(card);
        read.connect();
        assertEquals("CU10", read.getCustomer().getId());
        assertEquals(20.0, read.getCredits(), 0);
        assertEquals("B4001", read.getTicket().getBarcode());
        assertEquals(0, read.getTicket().getAdmitted());
        // The server records the card's uid, as dumpBytes renders it, against the event and
        // barcode.
        assertEquals(Utilities.dumpBytes(card.uid()), server.pairings.nfcIdOf("E4", "B4001"));
    }

    @Test
    public void creditsWriteRetriedOnTheNextTapAddsTheTicketsCreditsOnce() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(App.getContext()).edit()
                .putBoolean("pref_nfc_pairing_enabled", true).commit();
        EventActivity event = openEvent("Summer Festival", "B4002");
        SimulatedDesfireCard card = new SimulatedDesfireCard(false);
        // The card already holds this customer with 5.0 credits and a transaction id from an
        // earlier write.
        NfcTag held = desfire(card);
        held.connect();
        held.personalize();
        held.setCustomer(new NfcCustomer("CU10", null, "Jo Kim"));
        held.setCredits(5.0);
        held.setTransactionId(NfcTag.transactionIdPrefix + "0000000001");
        held.close();

        // The card is moved away as the credits are written; the next tap writes them.
        TicketCheckActivity check = enterBarcode(event, "B4001");
        // The credits write fails as if the card left the field partway through pairing.
        tap(check, new NfcTagDesFireEv1(DesfireOverSim.ev1(card), App.mainManager.getCompanyKey()) {
            @Override
            public void setCredits(double credits) {
                throw new IllegalStateException("card moved away");
            }
        });
        // The failure asks the user to tap again.
        waitFor("tap again", () -> App.getContext().getString(R.string.operation_failed_when_pairing).equals(alertMessage()));
        tap(check, desfire(card));
        waitFor("pairing", check::isFinishing);
        close(check);
        // The 5.0 already on the card plus the ticket's 20.0 gives 25.00, added only once although
        // the first write failed.
        assertTrue(text(next(check, PairingSuccessActivity.class), R.id.credits).startsWith("25.00"));
    }

    @Test
    public void statusesOfCreditPairings() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(App.getContext()).edit()
                .putBoolean("pref_nfc_pairing_enabled", true).commit();
        EventActivity event = openEvent("Summer Festival", "B4002");
        SimulatedDesfireCard card = new SimulatedDesfireCard(false);
        close(pairOnto(event, "B4001", desfire(card), 0));

        // Another customer's ticket on the same card: the old credits are cashed out first; the
        // card is in use for this event.
        TicketCheckActivity check = enterBarcode(event, "B4002");
        // A second customer's ticket goes onto the card that already holds the first pairing.
        tap(check, desfire(card));
        waitFor("question", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        // The question names the card's current holder.
        assertTrue(alertMessage().contains("Jo Kim"));
        confirm();
        waitFor("answer", () -> alertMessage().equals(App.getContext().getString(R.string.tag_already_used_for_this_event)));
        // The earlier holder's 20.0 credits are cashed out at the server.
        Pairings.Cashout cashout = server.pairings.cashouts().get(0);
        assertEquals("CU10", cashout.customerId);
        assertEquals(20.0, cashout.credits, 0);
        confirm();
        close(check);

        // The paired ticket onto its card again, once confirmed: its credits are on the card
        // already, so the balance stays.
        PairingSuccessActivity success = pairOnto(event, "B4001", desfire(card), R.string.pair_again_same_nfc_card);
        assertTrue(text(success, R.id.credits).startsWith("20.00"));
        // No second cash-out: pairing the same ticket again leaves the balance as it was.
        assertEquals(1, server.pairings.cashouts().size());
    }
}
