/*
 * Holder pairing a guest with its guest list's name for lookup callbacks.
 */
package com.syvidex.nuentry.controllers.events.guests.detail;

import com.syvidex.nuentry.controllers.network.api.guest.Guest;

public class GuestAndGuestList {
    public String guestListName;
    public Guest guest;
}
