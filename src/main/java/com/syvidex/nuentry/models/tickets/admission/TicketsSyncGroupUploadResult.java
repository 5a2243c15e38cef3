/*
 * Wraps the upload status of a sync group, set only by the constructor.
 */
package com.syvidex.nuentry.models.tickets.admission;

public class TicketsSyncGroupUploadResult {
    private TicketsSyncGroupUploadStatus status;

    public TicketsSyncGroupUploadResult(TicketsSyncGroupUploadStatus status) {
        this.status = status;
    }

    public TicketsSyncGroupUploadStatus getStatus() {
        return status;
    }
}
