/*
 * One scanned ticket record read from a database row and shaped for Gson, with the scanner id sent
 * under the JSON name scannedBy.
 */
package com.syvidex.nuentry.models.tickets.admission;

import android.database.Cursor;

import com.google.gson.annotations.SerializedName;

public class TicketSync {
    private String eventId;
    private String barcode;
    private String status;
    private String scannedOn;

    @SerializedName("scannedBy")
    private String scannedById;

    /**
     * The cursor must sit on a row that has all five named columns.
     */
    public TicketSync(Cursor cursor){
        this.eventId = cursor.getString(cursor.getColumnIndex("eventId"));
        this.barcode = cursor.getString(cursor.getColumnIndex("barcode"));
        this.status = cursor.getString((cursor.getColumnIndex("status")));
        this.scannedOn = cursor.getString(cursor.getColumnIndex("scannedOn"));
        this.scannedById = cursor.getString(cursor.getColumnIndex("scannedById"));
    }
}
