/*
 * Wraps an event together with its ticket download time and guest list sync value. It can be built
 * from a database cursor row holding the event JSON and those two columns, or from an event alone
 * with both values null. createFromOld swaps in a new event and keeps the stored timestamps.
 */
package com.syvidex.nuentry;

import android.database.Cursor;
import android.util.Log;

import com.google.gson.Gson;

import java.util.Date;

public class EventTimestamped {
    private NUTEvent event;
    private String ticketDownloadTime;
    public String guestListSync;

    /**
     * Needs the columns json, ticketDownloadTime and guestListSync. If the JSON cannot be parsed,
     * the error is logged and event stays null. getName, getStart and getIdentifier read from
     * event, so they need a parsed event.
     */
    public EventTimestamped(Cursor cursor){
        String eventStr = cursor.getString(cursor.getColumnIndex("json"));
        String ticketStr = cursor.getString(cursor.getColumnIndex("ticketDownloadTime"));
        String guestListSync = cursor.getString(cursor.getColumnIndex("guestListSync"));

        Gson gson = new Gson();
        event = null;
        try {
            event = gson.fromJson(eventStr, NUTEvent.class);
        }
        catch (Exception ex) {
            Log.e("DB", "Error parsing event from db");
        }

        ticketDownloadTime = ticketStr;
        this.guestListSync = guestListSync;
    }

    public EventTimestamped(NUTEvent event){
        this.event = event;
        this.ticketDownloadTime = null;
        this.guestListSync = null;
    }

    public String getName() {
        return event.getName();
    }

    public Date getStart(){
        return event.getStart();
    }

    public String getIdentifier() {
        return event.getId();
    }

    public NUTEvent getEvent () {
        return event;
    }

    /**
     * With an existing instance, only its event is replaced, so the download time and sync value
     * carry over, and the same object is returned. With null, a new instance is made with both
     * values null.
     */
    static public EventTimestamped createFromOld(EventTimestamped e, NUTEvent event) {
        if (e == null) {
            e = new EventTimestamped(event);
        }
        else {
            e.event = event;
        }

        return e;
    }

    public String getTicketDownloadTime() {
        return ticketDownloadTime;
    }

    public void setTicketDownloadTime(String ticketDownloadTime) {
        this.ticketDownloadTime = ticketDownloadTime;
    }

    public String getGuestListSync() {
        return guestListSync;
    }
}
