/*
 * Names of the notification types for event updates, guest data updates, ticket downloads and an
 * unauthorised user, plus the keys under which their result, progress and event ids are stored.
 */
package com.syvidex.nuentry.models.notifications;

public class Notification {
    public static final String ResultKey = "notificationResult";
    public static final String EventsUpdate = "com.syvidex.events.update";
    public static final String GuestDataUpdate = "com.syvidex.guestdata.update";
    public static final String TicketsDownload = "com.syvidex.events.download";
    public static final String ProgressKey = "progress";
    public static final String EventIdKey = "eventId";
    public static final String UnauthorisedUser = "com.syvidex.user.unauthorised";
    public static final String EventIdentifiersKey = "eventIdentifiers";
}
