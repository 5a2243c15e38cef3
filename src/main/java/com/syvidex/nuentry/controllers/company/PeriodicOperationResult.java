/*
 * Outcomes a run reports; each selects the delay before the next run.
 */
package com.syvidex.nuentry.controllers.company;

public enum PeriodicOperationResult {
    SUCCESS_NO_DELAY,
    SUCCESS_DELAY,
    FAIL,
    FAIL_NO_CONNECTION
}
