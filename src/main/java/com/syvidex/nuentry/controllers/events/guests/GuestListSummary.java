/*
 * Holds the attendance counts for one guest list, built from a database row, with helpers that
 * format attended and total as text and percentages. addGuestListResultSetToArray reads the
 * cursor's current row by column name and appends a summary. addAllSummaryToArray then puts a
 * combined "All" entry, summing every list, at the front.
 */
package com.syvidex.nuentry.controllers.events.guests;

import android.database.Cursor;

import java.io.Serializable;
import java.util.List;

public class GuestListSummary implements Serializable{
    protected String guestListId;
    protected String eventId;
    public String name;
    protected String desc;
    public int attended;
    public int total;

    public GuestListSummary(String id, String eventId, String name, String desc, int attended, int total) {
        this.guestListId = id;
        this.eventId = eventId;
        this.name = name;
        this.desc = desc;
        this.attended = attended;
        this.total = total;
    }

    /**
     * Reads only the cursor's current row, so the caller positions and advances the cursor; each
     * named column must be in the query.
     */
    public static void addGuestListResultSetToArray(Cursor resultSet, List<GuestListSummary> array) {

        String name = resultSet.getString(resultSet.getColumnIndex("name"));
        String desc = resultSet.getString(resultSet.getColumnIndex("description"));
        String id = resultSet.getString(resultSet.getColumnIndex("guestListId"));
        String eventId = resultSet.getString(resultSet.getColumnIndex("eventId"));
        int attended = resultSet.getInt(resultSet.getColumnIndex("attended"));
        int total = resultSet.getInt(resultSet.getColumnIndex("total"));
        GuestListSummary summary = new GuestListSummary(id, eventId, name, desc, attended, total);
        array.add(summary);
    }

    public String detailsText() {
        return detailsTextWithFormat("%s/%s (%s%% attended)");
    }

    public String detailsTextShort() {
        return detailsTextWithFormat("%s/%s (%s%%)");
    }

    /**
     * Rounds to one decimal place: 1 of 3 gives 333.3, rounded to 333, then 33.3, shown as
     * "33.3%".
     */
    public String percentageString() {
        return String.format("%.1f%%", Math.round(((float) attended / total) * 1000) / 10.0);
    }

    /**
     * The percentage is rounded to a whole number: 3 of 8 gives 37.5, which rounds to 38, so
     * detailsText reads "3/8 (38% attended)". A total of 0 shows 0%.
     */
    protected String detailsTextWithFormat(String format) {
        int percentage = 0;
        if (total>0) {
            percentage = Math.round(((float) attended / total) * 100);
        }
        return String.format(format, Integer.toString(attended), Integer.toString(total), Integer.toString(percentage));
    }

    /**
     * The "All" entry has a null list id, takes its eventId from the first entry, and goes in at
     * index 0. For example, lists at 2/5 and 3/10 give All 5/15. An empty list is left unchanged,
     * and a list that already holds an All entry would have it counted again.
     */
    public static void addAllSummaryToArray(List<GuestListSummary> array) {
        if (array.size() != 0) {
            String name = "All";
            String id = null;
            String eventId = array.get(0).eventId;
            int attended = 0, total = 0;
            for (GuestListSummary s : array) {
                attended += s.attended;
                total += s.total;
            }
            GuestListSummary summary = new GuestListSummary(id, eventId, name, "", attended, total);
            array.add(0, summary);
        }
    }

    public String getName() {
        return name;
    }
}
