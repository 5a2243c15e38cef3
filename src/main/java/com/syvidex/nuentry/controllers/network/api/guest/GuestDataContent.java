package com.syvidex.nuentry.controllers.network.api.guest;

import java.util.List;

/**
 * Model included in event guest data response
 * Used by json deserializer
 */
public class GuestDataContent {
    /**
     * List of guest lists received from the server
     */
    public List<GuestList> guestLists;
    /**
     * List of guests received from the server
     */
    public List<Guest> guests;

    //Getters
    public List<GuestList> getGuestLists() {
        // May be null if the response omitted the field.
        return guestLists;
    }

    public List<Guest> getGuests() {
        return guests;
    }
}
