/*
 * Collects ticket sync records and wraps them in a request body map. The list starts empty and the
 * status starts as FAILURE until a caller sets it.
 */
package com.syvidex.nuentry.models.tickets.admission;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TicketsSyncGroup {
    private List<TicketSync> tickets = new ArrayList<>();
    private TicketSyncGroupRetrievalStatus status = TicketSyncGroupRetrievalStatus.FAILURE;

    public TicketSyncGroupRetrievalStatus getStatus() {
        return status;
    }

    public void setStatus(TicketSyncGroupRetrievalStatus status) {
        this.status = status;
    }

    public List<TicketSync> getTickets() {
        return tickets;
    }

    /**
     * @return map that will be converted to json using gson
     */
    public Map createPostBody(){
        Gson gson = new Gson();
        Map<String, Object> body  = new HashMap<>();
        // The map has the single key "tickets" holding the live list, which Gson writes as an
        // array of TicketSync objects.
        body.put("tickets", tickets);
        return body;
    }
}
