package com.syvidex.nuentry.models.tickets.data;

// from local database
public enum TicketLocalRetrieval {
    /**
     * The result of looking a ticket up in the local database.
     */
    FAIL,
    SUCCESS
}
