/*
 * Possible outcomes of uploading a sync group; each one maps to one periodic operation result.
 */
package com.syvidex.nuentry.controllers.events.guests;

public enum GuestsSyncGroupUploadStatus {
    SUCCESS, FAILURE, FAILURE_NO_CONNECTION, NOTHING_TO_UPLOAD
};
