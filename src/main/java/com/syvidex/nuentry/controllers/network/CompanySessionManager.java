/*
 * Wraps CompanyApi in callback-based operations for one company server session. The constructor
 * reads the session token from CompanyManager once and builds the Retrofit service. Each public
 * method then builds a request, enqueues it, and hands the outcome to a Completion, usually the
 * parsed reply or null. Only the two sync-group uploads tell an HTTP error apart from a network
 * failure. Only getEvents and getGuestDataForEvents pass the status code to App.mainManager for
 * the unauthorised check.
 */
package com.syvidex.nuentry.controllers.network;

import android.util.Log;

import com.syvidex.nuentry.App;
import com.syvidex.nuentry.controllers.company.CompanyManager;
import com.syvidex.nuentry.controllers.events.guests.GuestsSyncGroup;
import com.syvidex.nuentry.controllers.events.guests.GuestsSyncGroupUploadResult;
import com.syvidex.nuentry.controllers.events.guests.GuestsSyncGroupUploadStatus;
import com.syvidex.nuentry.controllers.network.api.event.EventsResponse;
import com.syvidex.nuentry.controllers.network.api.guest.EventGuestDataQuery;
import com.syvidex.nuentry.controllers.network.api.guest.GuestDataResponse;
import com.syvidex.nuentry.controllers.network.api.ticket.TicketPairingResponse;
import com.syvidex.nuentry.controllers.network.api.ticket.TicketPairingWithCreditsResponse;
import com.syvidex.nuentry.controllers.network.api.transaction.UploadTransactionResponse;
import com.syvidex.nuentry.helpers.Completion;
import com.syvidex.nuentry.models.tickets.admission.TicketsSyncGroup;
import com.syvidex.nuentry.models.tickets.admission.TicketsSyncGroupUploadResult;
import com.syvidex.nuentry.models.tickets.admission.TicketsSyncGroupUploadStatus;
import com.syvidex.nuentry.models.tickets.download.TicketsBundle;

import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class CompanySessionManager {
    private CompanyApi companyApi;
    private CompanyManager companyManager;
    /**
     * Copied from CompanyManager once in the constructor, so a token obtained later is only used
     * by a newly created instance.
     */
    private String token;

    /**
     * Response header on a ticket page; only the exact text "true" sets hasMore on the bundle.
     */
    private final static String HeaderFieldHasMore = "X-TicketsHasMore";
    /**
     * Response header whose value is stored on the bundle as the list end time of the returned
     * page.
     */
    private final static String HeaderFieldListEndTime = "X-TicketsListEndTime";

    private final static String HeaderTrueString = "true";

    /**
     * Page size sent as the limit query parameter on every ticket download.
     */
    private static final int TicketLimit = 256;

    /**
     * The token is read before the service is built. server must be a valid base URL, and Retrofit
     * rejects one whose path does not end in a slash.
     */
    public CompanySessionManager(String server, CompanyManager companyManager) {
        this.companyManager = companyManager;
        this.token = companyManager.getToken();

        Retrofit retrofit = getRetrofit(server);

        companyApi = retrofit.create(CompanyApi.class);
    }



    /**
     * Uses Retrofit's default OkHttp client, so its default timeouts and retry behaviour apply.
     * Gson converts JSON replies to the typed responses and the raw Map request bodies to JSON.
     */
    private Retrofit getRetrofit(String server) {
        Retrofit retrofit =
                new Retrofit.Builder()
                        .baseUrl(server)
                        .addConverterFactory(GsonConverterFactory.create())
                        .build();

        return retrofit;
    }

    /**
     * Builds a custom client with 180 second connect and read timeouts and no automatic retry
     * after a connection failure. Its pool keeps up to 10 idle connections for 180 seconds.
     */
    private Retrofit getRetrofitForDebug(String server) {
        OkHttpClient.Builder baseClientBuilder = new OkHttpClient.Builder()
                .retryOnConnectionFailure(false)
                .connectionPool(new ConnectionPool(10, 180, TimeUnit.SECONDS))
                .readTimeout(180, TimeUnit.SECONDS)
                .connectTimeout(180, TimeUnit.SECONDS);

        // Asks the system proxy selector which proxy applies to a plain HTTP address; only its
        // first choice is used.
        List<Proxy> list = ProxySelector.getDefault().select(URI.create("http://www.google.com"));
        Proxy proxy = null;
        // With an empty list or a first entry of NO_PROXY, no proxy is set and the client connects
        // directly.
        if (list.size() > 0 && list.get(0) != Proxy.NO_PROXY) {
            proxy = list.get(0);
            baseClientBuilder.proxy(proxy);
        }
        OkHttpClient client = baseClientBuilder.build();


        Retrofit retrofit =
                new Retrofit.Builder()
                        .baseUrl(server)
                        .addConverterFactory(GsonConverterFactory.create())
                        .client(client)
                        .build();

        return retrofit;
    }

    /**
     * Requests events without a company-id parameter. The completion receives the parsed body, or
     * null on an HTTP error or a network failure.
     */
    public void getEvents(final Completion<EventsResponse> completion) {

        Call<EventsResponse> call = companyApi.getEvents(null, token);
        // Retrofit on Android delivers these callbacks on the main thread, so the completion runs
        // there.
        call.enqueue(new Callback<EventsResponse>() {
            @Override
            public void onResponse(Call<EventsResponse> call, Response<EventsResponse> response) {
                if (response.isSuccessful()) {
                    EventsResponse eventsResponse = response.body();
                    completion.run(eventsResponse);
                } else {
                    // The completion runs before the unauthorised check, so the caller sees null
                    // first and any session handling follows.
                    int responseCode = response.code();
                    completion.run(null);
                    App.mainManager.checkForUnauthorised(responseCode);
                }
            }

            @Override
            public void onFailure(Call<EventsResponse> call, Throwable t) {
                // A network failure has no status code, so it never reaches checkForUnauthorised.
                Log.w("Login", "Error login");
                completion.run(null);
            }
        });

    }


    /**
     * Downloads one page of up to 256 tickets for the event identifier, starting at startTime. The
     * raw body goes into a TicketsBundle together with the paging headers. For example, a reply
     * with X-TicketsHasMore set to true and X-TicketsListEndTime set yields hasMore true and that
     * end time. The completion gets null on any error, and no status code is checked here.
     */
    public void getTicketsForEventIdAndStartTime(final String identifier, final String startTime, final Completion<TicketsBundle> completion) {

        Call<ResponseBody> call = companyApi.getTickets(identifier, startTime, TicketLimit, token);
        Callback<ResponseBody> callback = new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> responseObject) {
                if (responseObject.isSuccessful()) {
                    TicketsBundle response = new TicketsBundle(responseObject.body());

                    response.setStartTime(startTime);

                    // OkHttp returns null for an absent header, so a reply without the end-time
                    // header leaves the list end time null.
                    response.setListEndTime(responseObject.headers().get(HeaderFieldListEndTime));
                    String hasMore = responseObject.headers().get(HeaderFieldHasMore);
                    // The check is case-sensitive and starts from the constant, so a missing
                    // header (null) or any other text such as "TRUE" gives false without throwing.
                    response.setHasMore(HeaderTrueString.equals(hasMore));

                    completion.run(response);
                } else {
                    completion.run(null);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.w("Login", "Error login");
                completion.run(null);
            }
        };

        call.enqueue(callback);

    }

    public void finalizeWork() {
    }


    /**
     * Posts the admission data to tickets/admit and maps the outcome to a status. A 2xx reply
     * gives SUCCESS, any other HTTP status gives FAILURE, and a request that could not complete
     * gives FAILURE_NO_CONNECTION. With a null or empty ticket list nothing is sent and the
     * completion is not called.
     */
    public void uploadTicketsGroup(TicketsSyncGroup ticketsSyncGroup, final Completion<TicketsSyncGroupUploadResult> completion) {
        if (ticketsSyncGroup.getTickets() != null && ticketsSyncGroup.getTickets().size() > 0) {

            Map postParameters = ticketsSyncGroup.createPostBody();

            Call<ResponseBody> admitCall = companyApi.admitTickets(postParameters, token);

            Callback<ResponseBody> admitCallback = new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    // Only the status code counts; the reply body is never read.
                    if (response.isSuccessful()) {
                        TicketsSyncGroupUploadResult result = new TicketsSyncGroupUploadResult(TicketsSyncGroupUploadStatus.SUCCESS);
                        completion.run(result);
                    } else {
                        TicketsSyncGroupUploadResult result = new TicketsSyncGroupUploadResult(TicketsSyncGroupUploadStatus.FAILURE);
                        completion.run(result);
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    TicketsSyncGroupUploadResult result = new TicketsSyncGroupUploadResult(TicketsSyncGroupUploadStatus.FAILURE_NO_CONNECTION);
                    completion.run(result);
                }
            };

            admitCall.enqueue(admitCallback);

        }
    }


    /**
     * Follows the same pattern as uploadTicketsGroup but sends the guests with PUT to guestdata. A
     * null or empty guests list likewise sends nothing and does not call the completion.
     */
    public void uploadGuestsGroup(GuestsSyncGroup guestsSyncGroup, final Completion<GuestsSyncGroupUploadResult> completion) {
        if (guestsSyncGroup.guests != null && guestsSyncGroup.guests.size() > 0) {

            Map postParameters = guestsSyncGroup.createPostBody();

            Call<ResponseBody> call = companyApi.guestsPut(postParameters, token);

            Callback<ResponseBody> callback = new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    if (response.isSuccessful()) {
                        GuestsSyncGroupUploadResult result = new GuestsSyncGroupUploadResult(GuestsSyncGroupUploadStatus.SUCCESS);
                        completion.run(result);
                    } else {
                        GuestsSyncGroupUploadResult result = new GuestsSyncGroupUploadResult(GuestsSyncGroupUploadStatus.FAILURE);
                        completion.run(result);
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    GuestsSyncGroupUploadResult result = new GuestsSyncGroupUploadResult(GuestsSyncGroupUploadStatus.FAILURE_NO_CONNECTION);
                    completion.run(result);
                }
            };

            call.enqueue(callback);

        }
    }


    /**
     * Builds a body of the form {"events": [query, ...]}, with one dictionary per
     * EventGuestDataQuery in list order, and posts it to guestdata. An empty list still sends a
     * request with an empty events array, while a null list throws before anything is sent.
     */
    public void getGuestDataForEvents(List<EventGuestDataQuery> queries, final Completion<GuestDataResponse> completion) {
        Map postParameters = new HashMap<>();

        List queryDictionaries = new ArrayList();

        // The list goes into the map before it is filled; the map holds the same list object, so
        // entries added below still end up in the body.
        postParameters.put("events", queryDictionaries);

        for (EventGuestDataQuery query : queries) {
            Map queryDict = query.toDictionary();

            queryDictionaries.add(queryDict);
        }

        Call<GuestDataResponse> call = companyApi.guestData(postParameters, token);

        call.enqueue(new Callback<GuestDataResponse>() {
            @Override
            public void onResponse(Call<GuestDataResponse> call, Response<GuestDataResponse> response) {
                if (response.isSuccessful()) {
                    GuestDataResponse guestDataResponse = response.body();
                    completion.run(guestDataResponse);
                } else {
                    // As in getEvents, the completion gets null before the status code is passed
                    // on for the unauthorised check.
                    int responseCode = response.code();
                    completion.run(null);
                    App.mainManager.checkForUnauthorised(responseCode);
                }
            }

            @Override
            public void onFailure(Call<GuestDataResponse> call, Throwable t) {
                Log.w("Login", "Error login");
                completion.run(null);
            }
        });

    }


    /**
     * Posts the event id, barcode, NFC id and the pair-again flag to tickets/pair. The completion
     * gets the parsed reply on success, and null for any HTTP error or failure, with no
     * unauthorised check.
     */
    public void pairTicket(String eventId, String barcode,
                           String nfcId, boolean pairBarcodeAgain, final Completion<TicketPairingResponse> completion) {

        // The default Gson instance does not serialize null map values, so a null barcode or nfcId
        // is left out of the JSON, while the boolean is always written.
        Map postParameters = new HashMap();

        postParameters.put("event-id", eventId);
        postParameters.put("barcode", barcode);
        postParameters.put("nfc-id", nfcId);
        postParameters.put("pair-barcode-again", pairBarcodeAgain);

        Call<TicketPairingResponse> call = companyApi.pairTicket(postParameters, token);

        call.enqueue(new Callback<TicketPairingResponse>() {
            @Override
            public void onResponse(Call<TicketPairingResponse> call, Response<TicketPairingResponse> response) {
                if (response.isSuccessful()) {
                    TicketPairingResponse eventsResponse = response.body();
                    completion.run(eventsResponse);
                } else {
                    completion.run(null);
                }
            }

            @Override
            public void onFailure(Call<TicketPairingResponse> call, Throwable t) {
                completion.run(null);
            }
        });

    }


    /**
     * Works like pairTicket but posts to tickets/pair-with-credits and also sends transactionId
     * under transaction-id.
     */
    public void pairTicketWithCredits(String eventId, String barcode,
                                      String nfcId, String transactionId,
                                      boolean pairBarcodeAgain,
                                      final Completion<TicketPairingWithCreditsResponse> completion) {

        Map postParameters = new HashMap();

        postParameters.put("event-id", eventId);
        postParameters.put("barcode", barcode);
        postParameters.put("nfc-id", nfcId);
        postParameters.put("transaction-id", transactionId);
        postParameters.put("pair-barcode-again", pairBarcodeAgain);

        Call<TicketPairingWithCreditsResponse> call = companyApi.pairTicketWithCredits(postParameters, token);

        call.enqueue(new Callback<TicketPairingWithCreditsResponse>() {
            @Override
            public void onResponse(Call<TicketPairingWithCreditsResponse> call, Response<TicketPairingWithCreditsResponse> response) {
                if (response.isSuccessful()) {
                    TicketPairingWithCreditsResponse pairingResponse = response.body();
                    completion.run(pairingResponse);
                } else {
                    completion.run(null);
                }
            }

            @Override
            public void onFailure(Call<TicketPairingWithCreditsResponse> call, Throwable t) {
                completion.run(null);
            }
        });

    }


    /**
     * Posts the event id, barcode, NFC id and transactionId to tickets/confirm-pair without the
     * pair-again flag. The completion gets the pairing reply or null.
     */
    public void confirmPair(String eventId, String barcode, String nfcId, String transactionId,
                            final Completion<TicketPairingResponse> completion) {

        Map postParameters = new HashMap();

        postParameters.put("event-id", eventId);
        postParameters.put("barcode", barcode);
        postParameters.put("nfc-id", nfcId);
        postParameters.put("transaction-id", transactionId);

        Call<TicketPairingResponse> call = companyApi.confirmPair(postParameters, token);

        call.enqueue(new Callback<TicketPairingResponse>() {
            @Override
            public void onResponse(Call<TicketPairingResponse> call, Response<TicketPairingResponse> response) {
                if (response.isSuccessful()) {
                    TicketPairingResponse pairingResponse = response.body();
                    completion.run(pairingResponse);
                } else {
                    completion.run(null);
                }
            }

            @Override
            public void onFailure(Call<TicketPairingResponse> call, Throwable t) {
                completion.run(null);
            }
        });

    }

    /**
     * Sends the caller's map unchanged as the body for tickets/upload-transactions.
     */
    public void uploadTransactions(Map<String, List> postParameters, final Completion<UploadTransactionResponse> completion) {
        Call<UploadTransactionResponse> call = companyApi.uploadTransactions(postParameters, token);


        Callback<UploadTransactionResponse> callback = new Callback<UploadTransactionResponse>() {
            @Override
            public void onResponse(Call<UploadTransactionResponse> call, Response<UploadTransactionResponse> response) {
                // Success needs both a 2xx status and the reply's own isSuccessful flag. A 2xx
                // reply whose body reports failure gives the completion null, just like an HTTP
                // error.
                if (response.isSuccessful() && response.body().isSuccessful()) {
                    completion.run(response.body());
                } else {
                    completion.run(null);
                }
            }

            @Override
            public void onFailure(Call<UploadTransactionResponse> call, Throwable t) {
                completion.run(null);
            }
        };

        call.enqueue(callback);
    }
}
