/*
 * Pairs a card's ticket with the event and customer it belongs to and writes it as one ticket row
 * through insertOrIgnoreWithDatabase. The caller supplies the event and customer values; only the
 * id, barcode and type come from the ticket itself.
 */
package com.syvidex.nuentry.nfcentry;

import android.database.sqlite.SQLiteDatabase;

import com.syvidex.nuentry.nfc.NfcTicket;

/**
 * A ticket read from a card, with its card customer, ready to be stored. A ticket known only from
 * the card gets its own sold row, so admitting it by barcode finds a row to admit and upload.
 */
public class NfcTicketForDatabase {
    /**
     * Query used to add the card's ticket; an existing row with the same id is left as it is
     */
    private static final String InsertQuery = "insert or ignore into ticket (id, eventId, barcode, typeId, customerId, customerName, status) values(?, ?, ?, ?, ?, ?, ?);";

    private final NfcTicket ticket;
    private final String eventId;
    private final String customerId;
    private final String customerName;

    /**
     * The ticket may be null when the card holds no ticket with the barcode; nothing is stored
     * then.
     */
    public NfcTicketForDatabase(NfcTicket ticket, String eventId, String customerId, String customerName) {
        this.ticket = ticket;
        this.eventId = eventId;
        this.customerId = customerId;
        this.customerName = customerName;
    }

    /**
     * Runs inside the caller's transaction; an exception is left to the caller, which rolls the
     * admission back.
     * @return Returns false when there is no ticket to store
     */
    public boolean insertOrIgnoreWithDatabase(SQLiteDatabase database) {
        if (ticket == null) {
            return false;
        }
        // Arguments follow the column order of InsertQuery, and the status is always "sold". When
        // the id already exists the statement changes nothing, yet true is still returned.
        database.execSQL(InsertQuery, new Object[] { ticket.getTicketId(), eventId, ticket.getBarcode(), ticket.getTicketTypeId(), customerId, customerName, "sold" });
        return true;
    }
}
