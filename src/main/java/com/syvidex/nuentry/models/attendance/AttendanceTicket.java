/*
 * Reads one attendance row from a database cursor into a plain object whose fields are set only by
 * createWithDatabaseCursor. With no setters, a ticket reflects the row as it was read.
 */
package com.syvidex.nuentry.models.attendance;

import android.database.Cursor;

/**
 * One row of the attendance list: only the columns the attendance query selects.
 */
public class AttendanceTicket {
    private String barcode;
    private String status;
    private String type;
    private String customerName;

    /**
     * The cursor must be positioned on a row with barcode, status, type and customerName columns.
     */
    public static AttendanceTicket createWithDatabaseCursor(Cursor cursor) {
        AttendanceTicket ticket = new AttendanceTicket();
        // Columns are looked up by name, so their order in the query does not matter; each value
        // is read as a string.
        ticket.barcode = cursor.getString(cursor.getColumnIndex("barcode"));
        ticket.status = cursor.getString(cursor.getColumnIndex("status"));
        ticket.type = cursor.getString(cursor.getColumnIndex("type"));
        ticket.customerName = cursor.getString(cursor.getColumnIndex("customerName"));
        return ticket;
    }

    public String getBarcode() {
        return barcode;
    }

    public String getStatus() {
        return status;
    }

    public String getType() {
        return type;
    }

    public String getCustomerName() {
        return customerName;
    }
}
