package com.syvidex.nuentry.printer;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.google.gson.Gson;
import com.syvidex.nuentry.App;
import com.syvidex.nuentry.AppDriver;
import com.syvidex.nuentry.MainActivity;
import com.syvidex.nuentry.R;
import com.syvidex.nuentry.TicketCheckActivity;
import com.syvidex.nuentry.controllers.company.CompanyDatabase;
import com.syvidex.nuentry.controllers.network.api.event.EventsResponse;
import com.syvidex.nuentry.controllers.network.api.ticket.TicketsResponse;
import com.syvidex.nuentry.helpers.UniqueId;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.List;

import stubs.printer.PrinterStandIn;

import static com.syvidex.nuentry.AppDriver.waitFor;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Once a printer is chosen, admitting a ticket, admitting its order and the Print button on
 * the ticket-check screen send the printer a label in the format nearest the printer's label
 * length; a printer that is not ready gets nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class PrintingTest {

    /**
     * The JSON uses single quotes, which Gson's fromJson(String) accepts because it reads
     * leniently; E1 here must match the event id the tickets are saved under and the one selected
     * in setup.
     */
    private static final String EVENTS = "{'companyId':'C1','companyName':'Acme','events':[{'id':'E1',"
            + "'name':'Summer Fair','start':'2030-07-01T10:00:00Z','end':'2030-07-02T18:00:00Z','scanMode':'qr-only'}]}";
    /**
     * Both tickets carry transactionId O1, so they form the one order that the admit-order test
     * prints twice.
     */
    private static final String TICKETS = "{'total':2,'hasMore':false,'listEndTime':'1','dataCaptureQuestions':[],'content':["
            + ticket("B1", "Adult") + "," + ticket("B2", "Child") + "]}";

    /**
     * The barcode doubles as the ticket id, and the type name as its typeId, so a label shows
     * "Adult" or "Child" and the barcode field reads "HA,B1" or "HA,B2".
     */
    private static String ticket(String barcode, String type) {
        return "{'id':'" + barcode + "','const':{'barcode':'" + barcode + "','type':'" + type + "','typeId':'" + type
                + "','customerId':'77','transactionId':'O1'},'stable':{'customerName':'Ann Lee'},'variable':{'status':'sold'}}";
    }

    /** A signed-in user whose event E1 holds one order of two sold tickets; E1 is open. */
    @Before
    public void signInWithAnEventAndItsTickets() throws Exception {
        AppDriver.storeSignedInUser();
        // Set before sign-in so that every test runs with it on; the wristband test expects
        // "CustID: 77" on its label.
        PreferenceManager.getDefaultSharedPreferences(App.getContext()).edit().putBoolean("pref_show_customer_id", true).commit();
        // The company key is built from C1, the companyId in EVENTS, so that the signed-in user's
        // company reads this database.
        CompanyDatabase database = new CompanyDatabase(UniqueId.company("C1", "local"));
        database.replaceEvents(new Gson().fromJson(EVENTS, EventsResponse.class));
        database.saveTicketsWithResponseAndEventId(new Gson().fromJson(TICKETS, TicketsResponse.class), "E1");
        // Sign-in must use the user stored at the start of setup; it fails the setup if it returns
        // false.
        assertTrue(App.mainManager.autoSignInUser());
        // Event managers appear only some time after sign-in, so E1 is selected only once its
        // manager exists.
        waitFor("event E1", () -> App.mainManager.getCompanyManager().getEventManagers().containsKey("E1"));
        App.mainManager.getCompanyManager().selectCurrentEventId("E1");
    }

    @Test
    public void admittingATicketPrintsItsLabel() throws Exception {
        try (PrinterStandIn printer = choosePrinter(500, true)) {
            TicketCheckActivity check = checkTicket("B1");
            check.findViewById(R.id.admitTicketButton).performClick();

            List<String> labels = awaitLabels(printer, 1);
            // 500 dots is nearest the 76 mm x 51 mm label (416).
            assertTrue(labels.get(0).startsWith("^XA^POI^FO350,270^BQN,2,5^FDHA,B1^FS"));
            // The event name, customer name and ticket type all come from the JSON seeded in
            // setup.
            assertTrue(labels.get(0).contains("^FDSummer Fair^FS"));
            assertTrue(labels.get(0).contains("^FDAnn Lee^FS"));
            assertTrue(labels.get(0).contains("^FDAdult^XZ"));
        }
    }

    @Test
    public void admittingTheOrderPrintsEachOfItsTickets() throws Exception {
        try (PrinterStandIn printer = choosePrinter(622, true)) {
            TicketCheckActivity check = checkTicket("B1");
            // Admitting the order first asks for confirmation; the dialog's positive button is
            // pressed next, and both tickets of order O1 are then printed.
            check.findViewById(R.id.admitOrderButton).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

            List<String> labels = awaitLabels(printer, 2);
            // Each label may arrive on its own connection thread, so the order is not fixed;
            // getLabels returns a copy, and sorting it lets the assertions expect B1's label
            // first.
            Collections.sort(labels);
            assertTrue(labels.get(0).contains("^FDHA,B1^FS") && labels.get(0).contains("^FDAdult^XZ"));
            assertTrue(labels.get(1).contains("^FDHA,B2^FS") && labels.get(1).contains("^FDChild^XZ"));
        }
    }

    @Test
    public void printButtonPrintsInTheFormatNearestTheLabelLength() throws Exception {
        try (PrinterStandIn printer = choosePrinter(2200, true)) {
            TicketCheckActivity check = checkTicket("B1");
            check.findViewById(R.id.printButton).performClick();

            String label = awaitLabels(printer, 1).get(0);
            // 2200 dots is nearest the 2185-dot wristband, which adds the customer id.
            assertTrue(label.startsWith("^XA^POI^FO340,1310^BQN,2,7^FDHA,B1^FS"));
            // The customer id shows because of the preference set in setup, and its value is the
            // customerId in the ticket JSON.
            assertTrue(label.contains("^FDAnn Lee - CustID: 77^FS"));
        }
    }

    @Test
    public void printerNotReadyGetsNoLabel() throws Exception {
        try (PrinterStandIn printer = choosePrinter(622, false)) {
            TicketCheckActivity check = checkTicket("B1");
            check.findViewById(R.id.printButton).performClick();

            // Waiting for the closed connection ensures the app has finished with the printer
            // before the counts are checked; at least one status query but no label shows it asked
            // and then sent nothing.
            waitFor("printer connection closed", () -> printer.getClosedConnections() == 1);
            assertTrue(printer.getStatusQueries() > 0);
            assertTrue(printer.getLabels().isEmpty());
        }
    }

    /** The printer is chosen as the settings' printer entry does it. */
    private static PrinterStandIn choosePrinter(int labelLengthInDots, boolean ready) throws Exception {
        PrinterStandIn printer = new PrinterStandIn(labelLengthInDots, ready);
        App.mainManager.getPrinterManager().switchPrinter(
                new PrinterConfiguration("printer", "127.0.0.1", printer.getPort()).serializeToString());
        return printer;
    }

    /** Scans the barcode and waits for the ticket-check screen to show the ticket as valid. */
    private static TicketCheckActivity checkTicket(String barcode) throws Exception {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // Checking from MainActivity starts TicketCheckActivity with an intent, which Robolectric
        // records rather than launching.
        App.mainManager.checkTicket(barcode, null, null, main);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The recorded intent is replayed to build and run the ticket-check screen through its
        // lifecycle.
        TicketCheckActivity check = Robolectric.buildActivity(TicketCheckActivity.class, intent).setup().get();
        TextView status = check.findViewById(R.id.labelTopBar);
        // The check finishes only after the screen has been created, so the test waits for the top
        // bar to read "Ticket Valid" before pressing any button.
        waitFor("check of " + barcode, () -> status.getText().toString().equals("Ticket Valid"));
        return check;
    }

    private static List<String> awaitLabels(PrinterStandIn printer, int count) throws Exception {
        // It waits for at least count labels, not exactly count, and returns a snapshot taken
        // after the wait.
        waitFor(count + " labels", () -> printer.getLabels().size() >= count);
        return printer.getLabels();
    }
}
