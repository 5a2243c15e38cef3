/*
 * Six outcomes that checking a scanned ticket can report.
 */
package com.syvidex.nuentry.models.tickets.check;

// from scanned barcode
public enum TicketCheckStatus {
    VALID,
    NOT_YET_VALID,
    NO_LONGER_VALID,
    ALREADY_SCANNED,
    INVALID,
    UNKNOWN
}
