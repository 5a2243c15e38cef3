/*
 * Holds a ticket's fixed identifying fields (barcode, type, type id, customer id and transaction
 * id), filled from a database row, by the four-value constructor, or by Gson.
 */
package com.syvidex.nuentry.controllers.network.api.ticket;

import android.database.Cursor;

public class TicketConstant {


    private String barcode;

    private String type;

    private String typeId;

    private String customerId;

    private String transactionId;


    /**
     * Reads the five columns named like the fields from the cursor's current row;
     * Ticket.createWithDatabaseCursor calls this with the ticket row.
     */
    public TicketConstant(Cursor ticketCursor){
        this.barcode = ticketCursor.getString(ticketCursor.getColumnIndex("barcode"));
        this.type = ticketCursor.getString(ticketCursor.getColumnIndex("type"));
        this.typeId = ticketCursor.getString(ticketCursor.getColumnIndex("typeId"));
        this.customerId = ticketCursor.getString(ticketCursor.getColumnIndex("customerId"));
        this.transactionId = ticketCursor.getString(ticketCursor.getColumnIndex("transactionId"));
    }

    /**
     * Leaves transactionId null, so Ticket's upsert puts a null transactionId into its column map.
     */
    public TicketConstant(String barcode, String type, String typeId, String customerId) {
        this.barcode = barcode;
        this.type = type;
        this.typeId = typeId;
        this.customerId = customerId;
    }


    /**
     * Returns a barcode of the ticket
     * @return Barcode of the ticket
     */
    public String getBarcode() {
        return this.barcode;
    }


    /**
     * Returns ticket's type
     * @return Ticket's type
     */
    public String getType() {
        return type;
    }


    /**
     * Returns ticket customer id
     * @return Customer id
     */
    public String getCustomerId() {
        return this.customerId;
    }


    public String getTransactionId() {
        return transactionId;
    }

    public String getTypeId() {
        return typeId;
    }
}
