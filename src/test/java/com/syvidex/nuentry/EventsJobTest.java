/*
 * Covers the events list on the main screen and what the company's background operations put into
 * it and into the database. Tests sign in through AppDriver, change the stub server's answer with
 * serve before sign-in, and wait on asynchronous work by polling views or SQL counts.
 * eventsDownloadRunning reads CompanyManager's periodic operations by reflection, so a test can
 * wait for a download to end before pulling to refresh. This wait matters because a pull during a
 * running download starts nothing.
 */
package com.syvidex.nuentry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.syvidex.nuentry.controllers.company.CompanyManager;
import com.syvidex.nuentry.controllers.company.PeriodicOperation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

/**
 * The events list (rows, empty and no-connection panel, pull to refresh, company switch),
 * the paged ticket download, the event screen and its pages.
 */
@RunWith(RobolectricTestRunner.class)
public class EventsJobTest extends AppDriver {

    @Test
    public void eventsShowTheirVenueAndDateInStartOrder() {
        MainActivity events = signIn();
        RecyclerView list = events.findViewById(R.id.events_recycle_view);
        // Waiting for a row from a later event makes sure the list is bound before rows are read
        // by position.
        waitFor("events", () -> rowWithText(list, "Bay Park") != null);
        // Rows are in start order, so position 0 is the earliest event and position 3 is a later
        // one.
        RecyclerView.ViewHolder first = list.findViewHolderForAdapterPosition(0);
        assertTrue(hasText(first.itemView, "Harbour Jazz Night"));
        assertTrue(hasText(first.itemView, "Pier 4 Hall"));
        assertTrue(hasText(first.itemView, " June at "));
        assertTrue(hasText(list.findViewHolderForAdapterPosition(3).itemView, "Summer Festival"));
        // While the list has events, the top info panel stays hidden.
        assertEquals(View.GONE, events.findViewById(R.id.eventsTopInfo).getVisibility());
    }

    @Test
    public void emptyListTellsToPullAndWhenTheServerIsUnreachable() throws Exception {
        // An empty events array shows the pull-to-refresh hint instead of rows.
        serve(data -> data.add("events", new JsonArray()));
        MainActivity events = signIn();
        View noConnection = events.findViewById(R.id.eventsTopInfoNoInternet);
        waitFor("first answer", () -> events.findViewById(R.id.eventsTopInfoPullToRefresh).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, events.findViewById(R.id.eventsTopInfo).getVisibility());
        assertEquals(View.GONE, noConnection.getVisibility());
        // The list shows the answer before its download ends (the database is cleared of expired
        // data and vacuumed first); a pull while a download runs starts none, the next poll would.
        waitFor("end of the download", () -> !eventsDownloadRunning());

        // With the server stopped, the next refresh fails, which must stop the spinner and show
        // the no-connection panel.
        server.stop();
        pullToRefresh(events);
        SwipeRefreshLayout swipe = events.findViewById(R.id.eventsSwipeContainer);
        // The spinner stops on both success and failure, so once it stops the refresh has got its
        // answer.
        waitFor("failed refresh", () -> !swipe.isRefreshing());
        assertEquals(View.VISIBLE, noConnection.getVisibility());
    }

    @Test
    public void accountMovedToAnotherCompanySwitchesTheAppToThatCompany() throws Exception {
        MainActivity events = signIn();
        RecyclerView list = events.findViewById(R.id.events_recycle_view);
        waitFor("events", () -> rowWithText(list, "Bay Park") != null);
        // Kept to prove that a new CompanyManager replaces it after the switch.
        CompanyManager harbour = App.mainManager.getCompanyManager();
        // The pull below would start no download while this one is still running.
        waitFor("end of the download", () -> !eventsDownloadRunning());

        // The account is moved to another company: the events answer is that company's now.
        server.moveUser(LOGIN, "C200");
        // The refreshed answer belongs to C200, so the app moves the user there, shows a toast
        // with the new company's name and replaces the manager.
        pullToRefresh(events);
        waitFor("the new company's events", () -> rowWithText(list, "Riverside Stadium") != null);
        assertEquals("Your account is now associated with Riverside Arena Group", ShadowToast.getTextOfLatestToast());
        assertEquals("C200", App.mainManager.getUserManager().currentlySignedInUser().getCompanyId());
        assertNotSame(harbour, App.mainManager.getCompanyManager());
        // Only the new company's single event is listed, and the old company's E1 has been removed
        // from the database.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(0, count("select id from event where id = ?", "E1"));
    }

    /** Whether the company's events download has started and not yet completed. */
    static boolean eventsDownloadRunning() {
        // Reads the private operations map, keyed by operation name, and returns the executing
        // flag of the first EventsDownloadOperation; a renamed field surfaces as an
        // AssertionError, and a missing key gives a NullPointerException.
        try {
            Field operations = CompanyManager.class.getDeclaredField("operations");
            Field executing = PeriodicOperation.class.getDeclaredField("executing");
            operations.setAccessible(true);
            executing.setAccessible(true);
            // Unchecked cast: the code only assumes the map's values are lists of operations.
            Map<?, List<?>> byName = (Map<?, List<?>>) operations.get(App.mainManager.getCompanyManager());
            return executing.getBoolean(byName.get("EventsDownloadOperation").get(0));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void ticketsArriveInPagesUntilTheServerHasNoMore() throws Exception {
        // Adds 300 copies of the first ticket with new ids and barcodes, so together with the
        // fixture's eight there are 308, more than one page.
        serve(data -> {
            JsonArray tickets = data.getAsJsonArray("tickets");
            JsonObject model = tickets.get(0).getAsJsonObject();
            for (int i = 0; i < 300; i++) {
                JsonObject ticket = model.deepCopy();
                ticket.addProperty("id", "X" + i);
                ticket.addProperty("barcode", "X" + i);
                tickets.add(ticket);
            }
        });
        signIn();
        // 308 stored rows show that the download kept requesting pages until the server had none
        // left.
        waitFor("second page", () -> count("select id from ticket where eventId = ?", "E1") == 308);
        // Progress is exactly 1 only when the download has finished; comparing through
        // Float.valueOf also copes with a null progress.
        waitFor("download end", () -> Float.valueOf(1f).equals(App.mainManager.getCompanyManager().ticketDownloadProgressForEventId("E1")));
        // A finished download stamps the event's download time and stores its data-capture
        // questions.
        assertEquals(1, count("select id from event where id = ? and ticketDownloadTime is not null", "E1"));
        assertEquals(1, count("select id from dataCaptureQuestion where question = ?", "T-shirt size"));
    }

    @Test
    public void openedEventShowsItsFourPagesWithTheScanPageItsModeNeeds() {
        EventActivity event = openEvent("Harbour Jazz Night", "B1008");
        assertEquals("Harbour Jazz Night", event.getTitle().toString());
        ViewPager pager = event.findViewById(R.id.eventPager);
        assertEquals(4, pager.getAdapter().getCount());
        // Page indexes start at zero, so index 3 is the fourth page, the guest lists.
        assertEquals("Guest lists", pager.getAdapter().getPageTitle(3).toString());
        // A QR-only event scans with the camera.
        assertEquals(View.VISIBLE, event.findViewById(R.id.qrdecoderview).getVisibility());
        close(event);

        // Back on the events list, the NFC event opens with no camera decoder in its layout, so
        // findViewById returns null and the NFC message shows instead.
        EventActivity nfcEvent = tapEvent(main.get(), "Dockside Run");
        assertEquals("Dockside Run", nfcEvent.getTitle().toString());
        assertEquals(null, nfcEvent.findViewById(R.id.qrdecoderview));
        assertEquals(View.VISIBLE, nfcEvent.findViewById(R.id.nfcMessageView).getVisibility());
    }
}
