/*
 * Outcome of an update, with a state for not yet attempted.
 */
package com.syvidex.nuentry.models;

public enum UpdateResult {
    NOT_YET_UPDATED, FAILURE, SUCCESS
}
