/*
 * Builds per-ticket-type attendance tallies from database cursor rows and formats them for
 * display. First, rows with a type name, type id and count each create a summary holding that
 * count as the total. A second pass of rows finds each entry by type id and sets its scanned
 * count. Then a total entry that sums every entry is appended. Order matters: a scanned row whose
 * type id has no entry yet is dropped, and the total must come last so it sums the final counts.
 */
package com.syvidex.nuentry.models.tickets.check;

import android.database.Cursor;
import android.util.Log;

import com.syvidex.nuentry.App;
import com.syvidex.nuentry.R;

import java.util.List;

public class TicketSummary {

    private final String name;
    private String typeId;
    private int total;
    private int scanned;

    public TicketSummary(String name, String typeId)
    {
        this.name = name;
        this.typeId = typeId;

        this.scanned = 0;
        this.total = 0;
    }

    public String getNameText()
    {
        return name;
    }

    public String getAttendanceText()
    {
        return String.format("%d/%d", scanned, total);
    }

    public String getPercentageText()
    {
        float val = 0.0f;

        // The result is rounded to one decimal, e.g. 1 scanned of 3 gives 333.33, rounded to 333,
        // /10 = 33.3, shown as "33.3%"; zero total stays "0.0%".
        if (total > 0)
            val = Math.round( ((float) scanned) / ((float) total) * 1000.0f ) / 10.0f;

        return String.format("%.1f%%", val);
    }

    public static void addTotalSummaryToArray(List<TicketSummary> ticketSummaryArray)
    {
        // The empty type id keeps this entry apart from the real type ids.
        TicketSummary total = new TicketSummary(App.getContext().getString(R.string.total), "");

        for (int i = 0; i < ticketSummaryArray.size(); i++)
        {
            total.setTotal(total.getTotal() + ticketSummaryArray.get(i).getTotal());
            total.setScanned(total.getScanned() + ticketSummaryArray.get(i).getScanned());
        }

        ticketSummaryArray.add(total);
    }

    public static void addTicketCursorToArray(Cursor c, List<TicketSummary> ticketSummaryArray)
    {
        String name = c.getString(c.getColumnIndex("type"));
        String typeId = c.getString(c.getColumnIndex("typeId"));
        // The count becomes the total here, and scanned stays 0 until the scanned pass runs.
        int count = c.getInt(c.getColumnIndex("cnt"));

        TicketSummary ticketSummary = new TicketSummary(name, typeId);

        ticketSummary.setTotal(count);
        ticketSummaryArray.add(ticketSummary);
    }

    public static void addTicketScannedValueCursorToArray(Cursor c, List<TicketSummary> ticketSummaryArray)
    {
        String name = c.getString(c.getColumnIndex("type"));
        String typeId = c.getString(c.getColumnIndex("typeId"));
        int count = c.getInt(c.getColumnIndex("cnt"));

        Log.wtf("TicketCountX", "\t\t" + name + "\t\t" + count);

        // retrieve the summary with the matching type id & set the scanned count on it
        int i;
        for (i = 0; i < ticketSummaryArray.size(); i++)
        {
            // Only the first entry with an equal type id is updated.
            if (ticketSummaryArray.get(i).getTypeId().equals(typeId))
                break;
        }

        // With no match, i equals the size, so the row is ignored.
        if (i < ticketSummaryArray.size())
            ticketSummaryArray.get(i).setScanned(count);
    }

    public int getTotal() {
        return total;
    }

    public int getScanned() {
        return scanned;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public void setScanned(int scanned) {
        this.scanned = scanned;
    }

    public String getTypeId()
    {
        return this.typeId;
    }
}
