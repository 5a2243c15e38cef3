/*
 * Carries the status returned by uploading a sync group, which GuestUploadManager maps to a
 * periodic operation result.
 */
package com.syvidex.nuentry.controllers.events.guests;

public class GuestsSyncGroupUploadResult {

    protected GuestsSyncGroupUploadStatus status;

    public GuestsSyncGroupUploadResult(GuestsSyncGroupUploadStatus status) {
        this.status = status;
    }

    public GuestsSyncGroupUploadStatus getStatus() {
        return this.status;
    }

}
