/*
 * Outcome carried by a notification, telling no change apart from success.
 */
package com.syvidex.nuentry.models.notifications;

public enum NotificationResult {
    SUCCESS, NO_CHANGE, FAILURE
}
