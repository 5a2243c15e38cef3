/*
 * Whether building a sync group from the database succeeded.
 */
package com.syvidex.nuentry.controllers.events.guests;

public enum GuestsSyncGroupRetrievalStatus {
    FAILED, SUCCEEDED
};
