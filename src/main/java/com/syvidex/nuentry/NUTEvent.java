/*
 * Holds one event as the server sends it and writes it to the local event table as Gson JSON keyed
 * by its id. upsertWithDatabase keeps the table's other columns for rows already stored.
 */
package com.syvidex.nuentry;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.google.gson.Gson;

import java.util.Date;

/**
 * An event as the server sends it. The same object is kept as Gson JSON in the event table's json
 * column and read back from there.
 */
public class NUTEvent {
    /**
     * Query used to add an event that is not stored yet
     */
    private static final String InsertQuery = "insert or ignore into event (id, json) values(?, ?);";
    /**
     * Query used to refresh the JSON of a stored event; the sync columns are left as they are
     */
    private static final String UpdateQuery = "update event set json=? where id=?;";

    /**
     * Key of the event row; both queries bind it.
     */
    private String id;
    private String name;
    /**
     * Plain Gson dates: the server sends ISO 8601, e.g. "2020-03-06T19:30:00Z".
     */
    private Date start;
    /**
     * Filled by Gson the same way as start.
     */
    private Date end;
    private String venue;
    /**
     * One of "qr-only", "scan-nfc", "pair-nfc-no-credits", "pair-nfc-with-credits".
     */
    private String scanMode;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Date getStart() {
        return start;
    }

    public Date getEnd() {
        return end;
    }

    public String getVenue() {
        return venue;
    }

    public String getScanMode() {
        return scanMode;
    }

    /**
     * Inserts the event, or replaces the JSON of the stored one, keeping its ticketDownloadTime
     * and guestListSync. Runs inside the caller's transaction.
     * @param database Database object
     * @return Returns false if either statement failed
     */
    public boolean upsertWithDatabase(SQLiteDatabase database) {
        boolean result = true;
        // Gson leaves static fields out, so only the instance fields end up in the json column.
        String json = new Gson().toJson(this);
        try {
            database.execSQL(InsertQuery, new Object[] { this.id, json });
            // Both statements always run. For a new id the insert adds the row and the update
            // rewrites it with the same JSON; for a stored id the insert is ignored and only json
            // changes.
            database.execSQL(UpdateQuery, new Object[] { json, this.id });
        } catch (Exception exception) {
            Log.e("DB", "event upsert exception: " + exception.toString());
            result = false;
        }
        return result;
    }
}
