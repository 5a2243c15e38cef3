/*
 * Holds one answer by id; TicketStable fills a list of these from JSON with Gson.
 */
package com.syvidex.nuentry.controllers.network.api.ticket;

public class DataCaptureAnswer {

    private String id;
    private String answer;

    public String getId() {
        return id;
    }

    public String getAnswer() {
        return answer;
    }
}
