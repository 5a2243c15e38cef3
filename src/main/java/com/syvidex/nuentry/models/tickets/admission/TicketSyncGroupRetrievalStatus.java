/*
 * Whether a group of tickets to sync could be gathered.
 */
package com.syvidex.nuentry.models.tickets.admission;

public enum TicketSyncGroupRetrievalStatus {
    SUCCESS, FAILURE
}
