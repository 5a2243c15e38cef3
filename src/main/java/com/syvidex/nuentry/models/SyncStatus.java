/*
 * Integer sync state codes: pending negative, done zero, in progress positive.
 */
package com.syvidex.nuentry.models;

public class SyncStatus {
    public static final int PENDING = -1, IN_PROGRESS = 1, DONE = 0;
}
