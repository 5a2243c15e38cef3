/*
 * Holds a ticket's validity window, price and customer details, plus data capture answers kept as
 * a list in memory and as a JSON string in the database. The cursor constructor parses the stored
 * dates and answers, and getDataCaptureAnswersAsJsonString produces the string that Ticket's
 * upsert writes back.
 */
package com.syvidex.nuentry.controllers.network.api.ticket;

import android.database.Cursor;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.syvidex.nuentry.TimeHelper;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TicketStable {

    private Date validFrom;

    private Date validTo;

    private String price;

    private String customerName;

    private String passport;

    private String nationalId;

    private String dob;

    private List<DataCaptureAnswer> dataCaptureAnswers;

    /**
     * Dates come from their stored strings through TimeHelper.createDate; the other text columns
     * are copied as read.
     */
    public TicketStable(Cursor ticketCursor) {
        this.validFrom = TimeHelper.createDate(ticketCursor.getString(ticketCursor.getColumnIndex("validFrom")));
        this.validTo = TimeHelper.createDate(ticketCursor.getString(ticketCursor.getColumnIndex("validTo")));

        this.price = ticketCursor.getString(ticketCursor.getColumnIndex("price"));
        this.customerName = ticketCursor.getString(ticketCursor.getColumnIndex("customerName"));
        this.passport = ticketCursor.getString(ticketCursor.getColumnIndex("passport"));
        this.nationalId = ticketCursor.getString(ticketCursor.getColumnIndex("nationalId"));
        this.dob = ticketCursor.getString(ticketCursor.getColumnIndex("dob"));

        // Answers are stored as a json string
        String answersString = ticketCursor.getString(ticketCursor.getColumnIndex("dataCaptureAnswers"));
        Gson gson = new Gson();

        // The TypeToken subclass keeps the generic element type that erasure would drop, so Gson
        // builds DataCaptureAnswer objects; a null column gives a null list.
        Type listOfAnswers = new TypeToken<ArrayList<DataCaptureAnswer>>(){}.getType();
        this.dataCaptureAnswers  = gson.fromJson(answersString, listOfAnswers);
    }

    public Date getValidFrom() {
        return validFrom;
    }

    public Date getValidTo() {
        return validTo;
    }

    public String getPrice() {
        return price;
    }

    public String getCustomerName() {
        return customerName;
    }

    public String getPassport() {
        return passport;
    }

    public String getNationalId() {
        return nationalId;
    }

    public List<DataCaptureAnswer> getDataCaptureAnswers() {
        return dataCaptureAnswers;
    }

    /**
     * Serializes with the private field names, so one answer with id q1 and answer yes gives
     * [{"id":"q1","answer":"yes"}]; a null list gives the text null.
     */
    public String getDataCaptureAnswersAsJsonString(){
        Gson gson = new Gson();
        return gson.toJson(this.getDataCaptureAnswers());
    }

    public String getDob() {
        return dob;
    }
}
