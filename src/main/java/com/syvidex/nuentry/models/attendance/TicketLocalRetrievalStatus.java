package com.syvidex.nuentry.models.attendance;

/**
 * Outcome of looking up tickets locally.
 */
public enum TicketLocalRetrievalStatus {
    FAIL, // this should be set by tickets retrieval attempt if for any reason no tickets could be found
    SUCCESS // one or more tickets that can be added to the list were retrieved
}
