/*
 * Declares the HTTP endpoints that Retrofit turns into asynchronous calls against a company
 * server: listing events, downloading tickets in pages, checking and confirming NFC pairings,
 * admitting tickets, and reading or uploading guest data and transactions. Every method sends the
 * session token as the Session-Token header, and the paths are relative, so they resolve against
 * the base URL given to the Retrofit builder.
 */
package com.syvidex.nuentry.controllers.network;

import com.syvidex.nuentry.controllers.network.api.event.EventsResponse;
import com.syvidex.nuentry.controllers.network.api.guest.GuestDataResponse;
import com.syvidex.nuentry.controllers.network.api.ticket.TicketCheckPairingResponse;
import com.syvidex.nuentry.controllers.network.api.ticket.TicketPairingResponse;
import com.syvidex.nuentry.controllers.network.api.ticket.TicketPairingWithCreditsResponse;
import com.syvidex.nuentry.controllers.network.api.transaction.UploadTransactionResponse;

import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Query;

public interface CompanyApi {
    /**
     * Retrofit leaves out a query parameter whose value is null, so passing null for companyId
     * sends the request with no company-id parameter at all.
     */
    @GET("events")
    Call<EventsResponse> getEvents(@Query("company-id") String companyId, @Header("Session-Token") String sessionToken);


    /**
     * Returns the raw body rather than a converted type, so the caller can build its own bundle
     * from it and also read the paging headers that come with each page.
     */
    @GET("tickets")
    Call<ResponseBody> getTickets(@Query("event-id") String eventIdString, @Query("start-time") String startTimeString, @Query("limit") int limitInt, @Header("Session-Token") String sessionToken);

    @GET("tickets/checkpairing")
    Call<TicketCheckPairingResponse> getTicketsCheckPairing(@Query("event-id") String eventIdString, @Query("barcode") String barcode, @Query("nfc-id") String nfcIdString, @Header("Session-Token") String sessionToken);

    /**
     * Raw Map bodies are serialized to JSON by the Gson converter, and the caller chooses every
     * key name.
     */
    @POST("tickets/admit")
    Call<ResponseBody> admitTickets(@Body Map parameters, @Header("Session-Token") String sessionToken);


    /**
     * Same path as guestData below but with PUT; the session manager uses this one to upload guest
     * changes rather than query them.
     */
    @PUT("guestdata")
    Call<ResponseBody> guestsPut(@Body Map parameters, @Header("Session-Token") String sessionToken);

    @POST("guestdata")
    Call<GuestDataResponse> guestData(@Body Map parameters, @Header("Session-Token") String sessionToken);

    @POST("tickets/pair")
    Call<TicketPairingResponse> pairTicket(@Body Map parameters, @Header("Session-Token") String sessionToken);

    @POST("tickets/pair-with-credits")
    Call<TicketPairingWithCreditsResponse> pairTicketWithCredits(@Body Map parameters, @Header("Session-Token") String sessionToken);


    @POST("tickets/confirm-pair")
    Call<TicketPairingResponse> confirmPair(@Body Map parameters, @Header("Session-Token") String sessionToken);

    @POST("tickets/upload-transactions")
    Call<UploadTransactionResponse> uploadTransactions(@Body Map parameters, @Header("Session-Token") String sessionToken);
}
