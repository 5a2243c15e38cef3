/*
 * Robolectric tests that drive the check screen of the "Harbour Jazz Night" event against the stub
 * ticketing server. Each test opens the event, enters a barcode and presses an admit button, then
 * polls until the screen finishes and the expected admissions show up at the server or in the
 * local ticket table, because uploads happen asynchronously.
 */
package com.syvidex.nuentry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import stubs.server.TicketingServer;

/**
 * Admitting a ticket, admitting the rest of its order, both arriving at the server; an
 * admission made without a connection, sent once the connection is back.
 */
@RunWith(RobolectricTestRunner.class)
public class AdmitJobTest extends AppDriver {

    /**
     * Turns each admission the server has recorded into "barcode result", for example "B1001
     * admitted", and asserts along the way that every one was scanned by U1; with no admissions it
     * returns an empty list.
     */
    private List<String> admitted() {
        List<String> barcodes = new ArrayList<>();
        for (TicketingServer.Admission admission : server.admissions()) {
            assertEquals("U1", admission.scannedBy);
            barcodes.add(admission.barcode + " " + admission.result);
        }
        return barcodes;
    }

    @Test
    public void admittedTicketReachesTheServerAndReadsAsScanned() {
        EventActivity event = openEvent("Harbour Jazz Night", "B1008");
        TicketCheckActivity check = enterBarcode(event, "B1001");
        check.findViewById(R.id.admitTicketButton).performClick();
        waitFor("screen closed", check::isFinishing);
        close(check);
        // The upload is polled for rather than asserted at once, since it completes after the
        // screen closes.
        waitFor("upload", () -> admitted().contains("B1001 admitted"));
        assertEquals(1, server.admissions().size());
        // Checks only that scannedOn begins with "20", as a year in this century would, not its
        // exact value.
        assertTrue(server.admissions().get(0).scannedOn.startsWith("20"));

        // Entering the same barcode again must now be labelled as already used.
        assertEquals("Already Scanned", label(enterBarcode(event, "B1001")));
    }

    @Test
    public void admittingLeavesTheSameBarcodeOfAnotherEventSold() throws Exception {
        // Adds a copy of the first ticket under event E2, so two tickets share barcode B1001
        // across events.
        serve(data -> {
            JsonArray tickets = data.getAsJsonArray("tickets");
            JsonObject other = tickets.get(0).getAsJsonObject().deepCopy();
            other.addProperty("id", "T1-E2");
            other.addProperty("eventId", "E2");
            tickets.add(other);
        });
        EventActivity event = openEvent("Harbour Jazz Night", "B1008");
        waitFor("both B1001 tickets", () -> count("select id from ticket where barcode = ?", "B1001") == 2);
        TicketCheckActivity check = enterBarcode(event, "B1001");
        check.findViewById(R.id.admitTicketButton).performClick();
        waitFor("screen closed", check::isFinishing);
        // The E2 copy must stay sold, which shows the admission only touched the ticket of the
        // event being checked.
        assertEquals(1, count("select id from ticket where barcode = ? and eventId = ? and status = ?", "B1001", "E2", "sold"));
    }

    @Test
    public void admittingAnOrderAdmitsItsTicketsLeft() {
        EventActivity event = openEvent("Harbour Jazz Night", "B1008");
        TicketCheckActivity check = enterBarcode(event, "B1002");
        check.findViewById(R.id.admitOrderButton).performClick();
        // The prompt reports two tickets left in B1002's order, and both must reach the server.
        assertEquals("Are you sure you want to admit 2 tickets?", alertMessage());
        confirm();
        waitFor("screen closed", check::isFinishing);
        waitFor("upload", () -> admitted().size() == 2);
        assertTrue(admitted().contains("B1002 admitted"));
        assertTrue(admitted().contains("B1003 admitted"));
    }

    @Test
    public void admissionWithoutConnectionIsSentWhenTheConnectionIsBack() throws Exception {
        EventActivity event = openEvent("Harbour Jazz Night", "B1008");
        // Stopping the server after the event has loaded makes the admission's upload fail.
        server.stop();
        TicketCheckActivity check = enterBarcode(event, "B1008");
        check.findViewById(R.id.admitTicketButton).performClick();
        // The test takes syncStatus "1" as the sign that the upload was tried.
        waitFor("upload tried", () -> count("select id from ticket where barcode = ? and syncStatus = ?", "B1008", "1") == 1);
        long tried = System.currentTimeMillis();
        // Waiting a little over a second lets the failed try finish before the server comes back.
        waitFor("refusal", () -> System.currentTimeMillis() - tried > 1000);
        server.restart();

        // The next try after the failure without a connection is 10 s away (9 s from here); the broadcast brings it forward.
        long sent = System.currentTimeMillis();
        App.getContext().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor("upload", () -> admitted().contains("B1008 admitted"));
        // 3.5 s is well under the roughly 9 s left before the scheduled retry, so passing shows
        // the broadcast triggered the send.
        assertTrue(System.currentTimeMillis() - sent < 3500);
    }
}
