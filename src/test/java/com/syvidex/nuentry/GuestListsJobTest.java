/*
 * Drives the event screen's guest lists page (index 3), the list screen opened from it and the
 * guest screen opened from a row, checking that each attendance change is sent to the stub server.
 * Screens share state only through the database and the server, so each step waits for the
 * asynchronous result before it acts. The second test enlarges the fixture before sign-in and
 * counts the stored rows to prove that the paged guest download ran to its end.
 */
package com.syvidex.nuentry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.syvidex.nuentry.controllers.events.guests.GuestListActivity;
import com.syvidex.nuentry.controllers.events.guests.detail.GuestActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Guest lists: the lists with their attendance, a list's guests with search, +1 and -1 on the
 * list and on the guest's screen, each change arriving at the server; the guest data download,
 * page by page until the server has no more.
 */
@RunWith(RobolectricTestRunner.class)
public class GuestListsJobTest extends AppDriver {

    @Test
    public void attendanceChangedOnTheListAndTheGuestScreenReachesTheServer() {
        EventActivity event = openEvent("Harbour Jazz Night", "B1008");
        View page = showPage(event, 3);
        RecyclerView lists = page.findViewById(R.id.recycle_view);
        waitFor("guest lists", () -> rowWithText(lists, "Press") != null);
        // 1/3 rounds to 33% and the all-lists total 1/6 rounds to 17%; the percentages are whole
        // numbers.
        assertTrue(hasText(rowWithText(lists, "Press").itemView, "1/3 (33% attended)"));
        assertTrue(hasText(rowWithText(lists, "All").itemView, "1/6 (17% attended)"));

        rowWithText(lists, "Press").itemView.performClick();
        GuestListActivity press = next(event, GuestListActivity.class);
        assertEquals("Press", press.getTitle().toString());
        RecyclerView guests = press.findViewById(R.id.event_info_recycle_view);
        // The list holds two guests, and the search narrows it to one by name.
        waitFor("guests", () -> guests.getAdapter().getItemCount() == 2);
        ((SearchView) press.findViewById(R.id.attendanceSearch)).setQuery("Grace H", false);
        waitFor("search", () -> guests.getAdapter().getItemCount() == 1);

        RecyclerView.ViewHolder grace = rowWithText(guests, "Grace Hopper");
        // The +1 shows in the row at once, while the server update follows asynchronously.
        grace.itemView.findViewById(R.id.incrementButton).performClick();
        assertTrue(hasText(layOut(guests), "0.00 each - 1/2 Attended"));
        waitFor("+1 at the server", () -> server.guestAttended("G1") == 1);

        rowWithText(guests, "Grace Hopper").itemView.performClick();
        GuestActivity guest = next(press, GuestActivity.class);
        TextView attended = guest.findViewById(R.id.attendedTextView);
        // The guest screen loads the count left by the +1.
        waitFor("guest", () -> attended.getText().toString().equals("1 Attended"));
        // The -1 shows 0 on screen before the server has the change.
        guest.findViewById(R.id.decrementButton).performClick();
        assertEquals("0 Attended", attended.getText().toString());
        waitFor("-1 at the server", () -> server.guestAttended("G1") == 0);
        // Only Grace's change went up; Alan's attendance is the server's.
        assertEquals(1, server.guestAttended("G2"));
    }

    @Test
    public void guestDataArrivesPageByPageUntilNoneIsLeft() throws Exception {
        // 250 copies of the third fixture guest with new ids; with the original already on that
        // list, the count becomes 251.
        serve(data -> {
            JsonArray guests = data.getAsJsonArray("guests");
            for (int i = 0; i < 250; i++) {
                JsonObject guest = guests.get(2).getAsJsonObject().deepCopy();
                guest.addProperty("id", "GX" + i);
                guests.add(guest);
            }
        });
        signIn();
        waitFor("all guests", () -> count("select id from guest where guestListId = ?", "GL2") == 251);
        // The copies add guests but not lists, so there are still three lists.
        assertEquals(3, count("select id from guestList"));
        // A completed guest sync stamps the event.
        assertEquals(1, count("select id from event where id = ? and guestListSync is not null", "E1"));
    }
}
