/*
 * Gson-parsed upload reply; isSuccessful holds only when status is exactly "success", with null
 * counting as failure.
 */
package com.syvidex.nuentry.controllers.network.api.transaction;

public class UploadTransactionResponse {

    private static final String SUCCESS = "success";

    private String status;

    public boolean isSuccessful() {
        return status != null && status.equals(SUCCESS);
    }

}
