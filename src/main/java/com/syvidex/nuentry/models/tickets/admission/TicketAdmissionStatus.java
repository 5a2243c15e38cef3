/*
 * Two-way outcome of admitting a ticket: success or failure.
 */
package com.syvidex.nuentry.models.tickets.admission;

public enum TicketAdmissionStatus {
    SUCCESS,
    FAILURE,
}
