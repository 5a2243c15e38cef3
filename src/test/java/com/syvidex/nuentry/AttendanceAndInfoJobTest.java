/*
 * Drives the event screen's attendance page (index 1) and info page (index 2) through the
 * AppDriver helpers against the stub server's fixture data. Both tests open the same event with a
 * barcode, switch pages with showPage and then wait for the recycler adapters to fill, because the
 * lists load asynchronously. The second test changes state that the scan page shares: after a
 * ticket type is blocked on the info page, a later barcode entry on page 0 comes back invalid.
 */
package com.syvidex.nuentry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The attendance list (search by name, admitted mark, tap to check again); event info
 * (details, totals per ticket type and guest list, blocking a ticket type on this device).
 */
@RunWith(RobolectricTestRunner.class)
public class AttendanceAndInfoJobTest extends AppDriver {

    /**
     * Reads the text of one view inside a bound row; the cast fails if that id is not a TextView
     * in the row's layout.
     */
    private static String textOf(RecyclerView.ViewHolder row, int id) {
        return ((TextView) row.itemView.findViewById(id)).getText().toString();
    }

    /**
     * Returns the row image's drawable, so null means the icon is not shown; the tests read the
     * admitted and active marks this way.
     */
    private static Object iconOf(RecyclerView.ViewHolder row, int id) {
        return ((ImageView) row.itemView.findViewById(id)).getDrawable();
    }

    @Test
    public void attendanceSearchFindsTheCustomersTicketsAndTapChecksOne() {
        EventActivity event = openEvent("Harbour Jazz Night", "B1008");
        View page = showPage(event, 1);
        RecyclerView list = page.findViewById(R.id.event_info_recycle_view);
        // Eight is the event's fixture ticket count, and the wait keeps the search from running on
        // a half-filled adapter.
        waitFor("all tickets", () -> list.getAdapter().getItemCount() == 8);

        ((SearchView) page.findViewById(R.id.attendanceSearch)).setQuery("Ben", false);
        // The query leaves three rows: one admitted, which has an icon, and one not admitted.
        waitFor("search", () -> list.getAdapter().getItemCount() == 3);
        assertNotNull(iconOf(rowWithText(list, "B1004"), R.id.admittedView));
        assertNull(iconOf(rowWithText(list, "B1003"), R.id.admittedView));
        assertEquals("VIP", textOf(rowWithText(list, "B1003"), R.id.detailTextView));

        // Tapping a row starts a ticket check for that row's barcode, and a ticket not yet
        // admitted reads valid.
        rowWithText(list, "B1003").itemView.performClick();
        TicketCheckActivity check = next(event, TicketCheckActivity.class);
        waitFor("check", () -> label(check).equals("Ticket Valid"));
    }

    @Test
    public void eventInfoCountsTicketsAndGuestsAndBlocksATicketType() {
        EventActivity event = openEvent("Harbour Jazz Night", "B1008");
        // The info totals include guest-list counts, so the guests downloaded after sign-in must
        // be stored before the page is shown.
        waitFor("guests", () -> count("select id from guest where eventId = ?", "E1") == 3);
        RecyclerView list = showPage(event, 2).findViewById(R.id.event_info_recycle_view);
        // 2/8 is the all-tickets row (admitted over total), and it appears once the totals are
        // computed.
        waitFor("totals", () -> rowWithText(list, "2/8") != null);
        assertTrue(hasText(list, "Pier 4 Hall"));
        assertTrue(hasText(list, "QR only"));
        assertEquals("1/5", textOf(rowWithText(list, "General"), R.id.attendanceField));
        // General has 1 admitted of 5, so VIP holds the other admitted ticket of the remaining 3,
        // and 1/3 shows as 33.3%.
        assertEquals("33.3%", textOf(rowWithText(list, "VIP"), R.id.percentageField));
        assertEquals("1/3", textOf(rowWithText(list, "Press"), R.id.attendanceField));
        assertEquals("0/3", textOf(rowWithText(list, "Artists"), R.id.attendanceField));
        // 1/6 is the guest-list total: Press 1/3 plus Artists 0/3.
        assertNotNull(rowWithText(list, "1/6"));

        // Confirming blocks the tapped ticket type on this device, which clears only that row's
        // active icon.
        rowWithText(list, "VIP").itemView.performClick();
        confirm();
        assertNull(iconOf(rowWithText(list, "VIP"), R.id.activeView));
        assertNotNull(iconOf(rowWithText(list, "General"), R.id.activeView));
        showPage(event, 0);
        // The barcode the event was opened with now checks invalid because its type is blocked,
        // and the admit buttons are hidden.
        TicketCheckActivity check = enterBarcode(event, "B1008");
        assertEquals("Ticket Invalid", label(check));
        assertEquals(View.VISIBLE, check.findViewById(R.id.inactiveTicketTypeView).getVisibility());
        assertEquals(View.GONE, check.findViewById(R.id.admitButtonsGroup).getVisibility());
    }
}
