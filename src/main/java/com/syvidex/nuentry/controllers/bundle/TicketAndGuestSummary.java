/*
 * Bundles ticket summaries with guest list summaries so that one Completion can deliver both, as
 * the current-event summary request in CompanyManager expects.
 */
package com.syvidex.nuentry.controllers.bundle;

import com.syvidex.nuentry.controllers.events.guests.GuestListSummary;
import com.syvidex.nuentry.models.tickets.check.TicketSummary;

import java.util.List;

public class TicketAndGuestSummary {
    public List<TicketSummary> ticketSummary;
    public List<GuestListSummary> guestListSummary;
    /**
     * Stores both lists as given, without copying them.
     */
    public TicketAndGuestSummary(List<TicketSummary> ticketSummaryArray, List<GuestListSummary> guestListSummaryArray) {
        this.ticketSummary = ticketSummaryArray;
        this.guestListSummary = guestListSummaryArray;
    }
}
