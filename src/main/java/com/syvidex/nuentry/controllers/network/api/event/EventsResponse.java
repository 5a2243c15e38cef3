/*
 * Holds the events call's answer as Gson fills it: the company the events belong to, its name and
 * NFC key, and the company's events as NUTEvent objects.
 */
package com.syvidex.nuentry.controllers.network.api.event;

import com.syvidex.nuentry.NUTEvent;

import java.util.List;

/**
 * So called model for input from the server - events response
 * Used by json deserializer
 */
public class EventsResponse {
    /**
     * Company the events belong to; a different id than the current company's means the user was
     * moved to that company
     */
    private String companyId;
    private String companyName;
    /**
     * Company key used to derive the NFC card keys
     */
    private String nfcKey;
    /**
     * All the company's current events
     */
    private List<NUTEvent> events;

    public String getCompanyId() {
        return companyId;
    }

    public String getCompanyName() {
        return companyName;
    }

    public String getNfcKey() {
        return nfcKey;
    }

    /**
     * Null when the answer has no events field, since Gson leaves missing fields unset.
     */
    public List<NUTEvent> getEvents() {
        return events;
    }
}
