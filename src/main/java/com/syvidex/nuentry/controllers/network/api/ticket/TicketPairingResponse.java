/*
 * Holds a pairing result: a status string, a description, an optional ticket and a credits amount,
 * with the known status values listed as constants.
 */
package com.syvidex.nuentry.controllers.network.api.ticket;

public class TicketPairingResponse {

    /**
     * Status strings that getStatus can be compared against with equals, since status is a plain
     * string.
     */
    public static final String OK = "ok";
    public static final String INVALID_BARCODE = "invalid-barcode";
    public static final String BARCODE_ALREADY_PAIRED = "barcode-already-paired";
    public static final String TICKET_NOT_PAIRED = "ticket-not-paired";
    public static final String BARCODE_ALREADY_PAIRED_WITH_THIS_NFC = "barcode-already-paired-with-this-nfc";
    public static final String NFC_ALREADY_PAIRED_WITH_THIS_CUSTOMER_AND_EVENT = "nfc-already-paired-with-this-customer-and-event";
    public static final String TRANSACTION_ALREADY_CLOSED = "transaction-already-closed";

    private String description;
    private String status;
    private Ticket ticket;
    /**
     * Primitive, so it stays 0.0 when never set.
     */
    private double credits;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Null unless a ticket was set on this response.
     */
    public Ticket getTicket() {
        return ticket;
    }

    public double getCredits() {
        return credits;
    }
}
