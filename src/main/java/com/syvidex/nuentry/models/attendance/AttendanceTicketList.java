/*
 * Holds one batch of attendance tickets, a flag saying whether more results can be fetched, and
 * the status of the local retrieval. The ticket list is also a public field, so the getter and
 * direct access read the same list.
 */
package com.syvidex.nuentry.models.attendance;

import java.util.ArrayList;

public class AttendanceTicketList {
    private int scannedTicketsCount;
    private int totalTicketsCount;

    public ArrayList<AttendanceTicket> getTickets() {
        return tickets;
    }

    public boolean getMoreResultsAvailable() {
        return moreResultsAvailable;
    }

    public void setRetrievalStatus(TicketLocalRetrievalStatus retrievalStatus) {
        this.retrievalStatus = retrievalStatus;
    }

    public void setTickets(ArrayList<AttendanceTicket> tickets) {
        this.tickets = tickets;
    }

    public void setMoreResultsAvailable(boolean moreResultsAvailable) {
        this.moreResultsAvailable = moreResultsAvailable;
    }

    private boolean moreResultsAvailable;
    private TicketLocalRetrievalStatus retrievalStatus;
    public ArrayList<AttendanceTicket> tickets;
}
