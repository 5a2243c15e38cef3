package com.syvidex.nuentry.controllers.network.api.ticket;

import java.util.List;

/**
 * So called model for input from the server' tickets response
 * Used by json deserializer
 */
public class TicketsResponse {

    private int total;
    /**
     * Presumably tells the caller whether to request another page; listEndTime accompanies it.
     */
    private boolean hasMore;
    private String listEndTime;
    /**
     * List of tickets received from the server
     */
    private List<Ticket> content;
    /**
     * Questions come alongside tickets so answers stored on tickets can be matched by id.
     */
    private List<DataCaptureQuestion> dataCaptureQuestions;

    /**
     * Returns a list of tickets received from the server
     * @return List of tickets
     */
    public List<Ticket> getContent() {
        return this.content;
    }

    public List<DataCaptureQuestion> getDataCaptureQuestions(){ return this.dataCaptureQuestions;}

    public int getTotal() {
        return this.total;
    }

    public boolean hasMore() {
        return hasMore;
    }

    public String getListEndTime() {
        return listEndTime;
    }

}
