/*
 * Transaction record serialized by Gson for upload; fields keep their names except customerId,
 * sent as "customerID", and the date is stored already formatted by TimeHelper.
 */
package com.syvidex.nuentry.controllers.network.api.transaction;

import com.google.gson.annotations.SerializedName;
import com.syvidex.nuentry.TimeHelper;

import java.util.Date;

public class LocalApiTransaction {

    protected String localId;
    protected String date;

    @SerializedName("customerID")
    protected String customerId;
    protected Double credits = null;

    public LocalApiTransaction(String localId, String customerId, Date date, double credits) {
        this.localId = localId;
        this.customerId = customerId;
        this.date = TimeHelper.dateToString(date);
        this.credits = credits;
    }

}
