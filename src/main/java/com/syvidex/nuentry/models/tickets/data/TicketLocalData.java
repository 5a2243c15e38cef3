/*
 * Carries the result of a local database lookup: a retrieval status, the matched ticket, and
 * counts of tickets in its order and of how many of those were scanned. Status and ticket start
 * null and the counts start zero until their setters run. Nothing links the status to the ticket.
 */
package com.syvidex.nuentry.models.tickets.data;

import com.syvidex.nuentry.controllers.network.api.ticket.Ticket;

public class TicketLocalData {

    private TicketLocalRetrieval retrievalStatus;
    private Ticket ticket;
    private int ticketsInOrderCount, ticketsInOrderScanned;

    public TicketLocalData() {
    }

    public void setRetrievalStatus(TicketLocalRetrieval status) {
        this.retrievalStatus = status;
    }

    public void setTicket(Ticket t) {
        this.ticket = t;
    }

    public Ticket getTicket() {
        return ticket;
    }

    public TicketLocalRetrieval getRetrievalStatus() {
        return retrievalStatus;
    }

    public void setTicketsInOrderCount(int ticketsInOrder) { this.ticketsInOrderCount = ticketsInOrder; }

    public void setTicketsInOrderScanned(int ticketsInOrderScanned) { this.ticketsInOrderScanned = ticketsInOrderScanned; }

    public int getTicketsInOrderCount() { return ticketsInOrderCount; }

    public int getTicketsInOrderScanned() { return ticketsInOrderScanned; }
}
