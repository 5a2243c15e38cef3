/*
 * Holds one raw HTTP response body for a page of tickets, together with the start time, list end
 * time and more-pages flag that the caller sets. parseWithExecutorAndCompletion reads and decodes
 * the body on the executor and stores either the parsed response or an error string. It always
 * posts the completion to the main thread, whether parsing succeeded or not.
 */
package com.syvidex.nuentry.models.tickets.download;

import android.util.Log;

import com.google.gson.Gson;
import com.syvidex.nuentry.App;
import com.syvidex.nuentry.controllers.network.api.ticket.TicketsResponse;

import java.util.concurrent.ExecutorService;

import okhttp3.ResponseBody;

public class TicketsBundle {

    private String startTime;
    private TicketsResponse response;
    private String listEndTime;
    private boolean hasMore;
    private Object error;
    private ResponseBody rawResponse;

    public TicketsBundle(ResponseBody rawResponse) {
        this.rawResponse = rawResponse;
    }

    public void parseWithExecutorAndCompletion(ExecutorService executor, final Runnable completion){
        Runnable operation = new Runnable() {
            @Override
            public void run() {
                try {
                    Gson gson = new Gson();
                    // OkHttp's string() reads the whole body and closes it, so the body can be
                    // read only once.
                    String body = rawResponse.string();
                    response = gson.fromJson(body, TicketsResponse.class);
                } catch (Exception e) {
                    error = "error parsing";
                    Log.e("ticketDownload", "error parsing bundle");
                } finally {
                    // finally makes sure the callback always runs; without it, a failed bundle
                    // would stay at the buffer's head with neither a response nor an error.
                    App.getInstance().runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            completion.run();
                        }
                    });
                }
            }
        };
        executor.execute(operation);
    }

    public String getStartTime() {
        return startTime;
    }

    public String getListEndTime(){
        return listEndTime;
    }

    public Object getError() {
        return error;
    }

    public TicketsResponse getResponse() {
        return response;
    }

    public boolean hasMore() {
        return hasMore;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public void setListEndTime(String listEndTime) {
        this.listEndTime = listEndTime;
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }
}
