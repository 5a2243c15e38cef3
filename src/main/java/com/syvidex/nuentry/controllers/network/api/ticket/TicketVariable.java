/*
 * Holds a ticket's changing state: its status, who scanned it, when, and a paired NFC id, read
 * from a database row or from JSON.
 */
package com.syvidex.nuentry.controllers.network.api.ticket;

import android.database.Cursor;

import com.google.gson.annotations.SerializedName;
import com.syvidex.nuentry.TimeHelper;

import java.util.Date;

public class TicketVariable {

    private String status;


    private String scannedBy;


    /**
     * Kept as the raw string; getScannedOn parses it anew with TimeHelper.createDate on each call.
     */
    private String scannedOn;


    /**
     * The JSON key is nfc-id, while the database column read below is nfcId.
     */
    @SerializedName("nfc-id")
    private String nfcId;

    public TicketVariable(Cursor cursor) {
        this.status = cursor.getString(cursor.getColumnIndex("status"));
        this.scannedBy = cursor.getString(cursor.getColumnIndex("scannedBy"));
        this.scannedOn = cursor.getString(cursor.getColumnIndex("scannedOn"));
        this.nfcId = cursor.getString(cursor.getColumnIndex("nfcId"));
    }

    public String getStatus() {
        return status;
    }

    public String getScannedBy() {
        return scannedBy;
    }

    public Date getScannedOn() {
        return TimeHelper.createDate(this.scannedOn);
    }

    public String getNfcId() {
        return nfcId;
    }
}
