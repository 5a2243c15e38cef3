/*
 * Serializable snapshot of what one printed ticket label shows, taken either from a ticket and its
 * event or from plain values.
 */
package com.syvidex.nuentry.printer;

import com.syvidex.nuentry.NUTEvent;
import com.syvidex.nuentry.controllers.network.api.ticket.Ticket;

import java.io.Serializable;
import java.util.Date;

public class TicketPrintableData implements Serializable {
    public String barcode;
    public String eventName;
    public Date startTime;
    public Date endTime;
    public String customerName;
    public String customerId;
    public String passport;
    public String nationalId;
    public String ticketType;

    /**
     * Customer ID, national ID and passport are copied only when showCustomerId is true. Otherwise
     * they stay null, and the wristband additions are skipped.
     */
    public TicketPrintableData(Ticket ticket, NUTEvent event, boolean showCustomerId) {
        this.barcode = ticket.getConstant().getBarcode();
        this.eventName = event.getName();
        this.startTime = event.getStart();
        this.endTime = event.getEnd();
        this.customerName = ticket.getStable().getCustomerName();
        if (showCustomerId) {
            this.customerId = ticket.getConstant().getCustomerId();
            this.nationalId = ticket.getStable().getNationalId();
            this.passport = ticket.getStable().getPassport();
        }
        this.ticketType = ticket.getConstant().getType();
    }

    /**
     * Leaves dates, ticket type and ID numbers null, so the label prints no dates and an empty
     * ticket type.
     */
    public TicketPrintableData(String barcode, String eventName, String customerName, String customerId, boolean showCustomerId) {
        this.barcode = barcode;
        this.eventName = eventName;
        this.customerName = customerName;
        this.customerId = showCustomerId ? customerId : null;
    }

    /**
     * Returns empty rather than null, so the ticket type slot never prints "null".
     */
    public String getTicketType() {
        return ticketType == null ? "" : ticketType;
    }
}
