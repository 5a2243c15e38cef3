package com.syvidex.nuentry.controllers.network.api.guest;

import java.util.HashMap;
import java.util.Map;

/**
 * Model representing event guest data query
 * A query queries parts of data related to a specific event
 */
public class EventGuestDataQuery {
    /**
     * Id of an event
     */
    public String eventId;
    /**
     * Sync data string of the event's guest data
     */
    public String syncData;
    /**
     * Max number of objects to request
     */
    public int limit;

    /**
     * Returns data as a map object
     * @return Map with information string keys and value objects
     */
    public Map toDictionary() {
        // Raw map so values of different types can share it; limit is autoboxed to an Integer. The
        // event id goes under the key "id", not "eventId".
        Map dic = new HashMap();
        dic.put("id", this.eventId);
        dic.put("syncData", this.syncData);
        dic.put("limit", this.limit);
        return dic;
    }

    /**
     * Initializes event query with required information
     * @param eventId Id of an event
     * @param syncData Sync data string, may be null
     * @param limit Max number of results of this operation
     */
    public EventGuestDataQuery(String eventId, String syncData, int limit) {
        // No checks are made here; a null syncData is stored as given and passed on by
        // toDictionary.
        this.eventId = eventId;
        this.syncData = syncData;
        this.limit = limit;
    }
}
