/*
 * Upload outcome, telling no connection and nothing to send apart from failure.
 */
package com.syvidex.nuentry.models.tickets.admission;

public enum TicketsSyncGroupUploadStatus {
    SUCCESS, FAILURE, FAILURE_NO_CONNECTION, NOTHING_TO_UPLOAD
}
