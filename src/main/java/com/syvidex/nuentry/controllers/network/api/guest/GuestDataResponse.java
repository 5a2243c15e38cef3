package com.syvidex.nuentry.controllers.network.api.guest;

import java.util.List;

/**
 * So called model for input from the server - guest data response
 * Used by json deserializer
 */
public class GuestDataResponse {
    /**
     * Event sync data
     */
    public List<EventSync> eventsSync;
    /**
     * Content of a guest data update response
     */
    public GuestDataContent content;



    //Getters
    public List<EventSync> getEventsSync() {
        // May be null if the server sent no sync data.
        return this.eventsSync;
    }

    public GuestDataContent getContent() { return this.content; }
}
