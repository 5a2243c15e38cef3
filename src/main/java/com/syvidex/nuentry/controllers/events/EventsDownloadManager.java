/*
 * Builds the periodic operation that downloads the company's event list and keeps local event data
 * in step with it. A non-null response is processed on a background task. If it belongs to the
 * current company, it is marked a success and saved, and the operation is completed on the main
 * thread; otherwise the user is switched to the company named in the response. A null response
 * records failure, posts a failure notification and completes the operation with FAIL. Saving
 * skips the database when the serialised response equals the last one stored.
 */
package com.syvidex.nuentry.controllers.events;

import android.util.Log;

import com.google.gson.Gson;
import com.syvidex.nuentry.App;
import com.syvidex.nuentry.EventTimestamped;
import com.syvidex.nuentry.NUTEvent;
import com.syvidex.nuentry.controllers.company.CompanyManager;
import com.syvidex.nuentry.controllers.company.PeriodicOperation;
import com.syvidex.nuentry.controllers.company.PeriodicOperationResult;
import com.syvidex.nuentry.controllers.network.api.event.EventsResponse;
import com.syvidex.nuentry.helpers.Completion;
import com.syvidex.nuentry.models.UpdateResult;
import com.syvidex.nuentry.models.notifications.NotificationResult;

import java.util.ArrayList;
import java.util.List;

public class EventsDownloadManager {

    /**
     * 30.0 between polls after success and 2.0 before a retry after failure; no separate
     * no-connection delay is set.
     */
    private static final double EventsDownloadDelayAfterSuccessfulExecution = 30.0;
    private static final double EventsDownloadDelayAfterFailedExecution = 2.0;

    /**
     * Gson JSON of the last response that was saved successfully. It stays null until the first
     * save, so the first response always differs and is written.
     */
    private String lastEventsResponseString;

    private CompanyManager companyManager;

    public EventsDownloadManager(CompanyManager companyManager) {

        this.companyManager = companyManager;
    }

    public PeriodicOperation setupEventsDownloadOperation() {

        // Final so the nested anonymous callbacks can complete it later.
        final PeriodicOperation operation = new PeriodicOperation();
        operation.setDelayAfterFailedExecution(EventsDownloadDelayAfterFailedExecution);
        operation.setDelayAfterSuccessfulExecution(EventsDownloadDelayAfterSuccessfulExecution);

        operation.setExecutionBlock(new Runnable() {
            @Override
            public void run() {
                EventsDownloadManager.this.companyManager.getCompanySessionManager().getEvents(new Completion<EventsResponse>() {
                    @Override
                    public void run(final EventsResponse response) {

                        Log.d("Net", "process events");

                        if (response != null) {

                            // The company check and the database write run off the main thread;
                            // completion and the company switch are posted back with runOnMain.
                            App.getInstance().runAsync(new Runnable() {
                                @Override
                                public void run() {

                                    if (response.getCompanyId().equals(EventsDownloadManager.this.companyManager.getIdentifier())) {
                                        EventsDownloadManager.this.companyManager.setLastEventsUpdateResult(UpdateResult.SUCCESS);

                                        EventsDownloadManager.this.saveEvents(response);

                                        App.getInstance().runOnMain(new Runnable() {
                                            @Override
                                            public void run() {
                                                Log.d("events", "update success");
                                                operation.completedWithResult(PeriodicOperationResult.SUCCESS_DELAY);
                                            }
                                        });
                                    }
                                    else {

                                        // The response belongs to another company: switch the user to it
                                        final String companyId = response.getCompanyId();
                                        // Copied into final locals so the main-thread runnable
                                        // below can read them after this task returns.
                                        final String companyName = response.getCompanyName();
                                        final String nfcKey = response.getNfcKey();

                                        App.getInstance().runOnMain(new Runnable() {
                                            @Override
                                            public void run() {

                                                // The switch runs on the main thread; this branch
                                                // does not save the events.
                                                App.mainManager.getUserManager().switchCompanyWithIdAndCompanyName(companyId, companyName, nfcKey);
                                            }
                                        });
                                    }
                                }
                            });
                        }
                        else {
                            // Failure is recorded and notified before the operation is told, all
                            // on the callback's thread.
                            EventsDownloadManager.this.companyManager.setLastEventsUpdateResult(UpdateResult.FAILURE);
                            EventsDownloadManager.this.companyManager.postNotificationEventsUpdateWithResult(NotificationResult.FAILURE);
                            operation.completedWithResult(PeriodicOperationResult.FAIL);
                        }
                    }
                });
            }
        });

        return operation;
    }

    /**
     * Example: two polls that return identical events produce identical JSON, so the second poll
     * writes nothing and only posts NO_CHANGE. The stored string is updated only after
     * replaceEvents succeeds, so a failed write is retried on the next poll even when the data has
     * not changed.
     */
    void saveEvents(final EventsResponse response) {

        Gson gson = new Gson();

        String responseString = gson.toJson(response);

        // Only touch the database when the events actually changed
        if (!responseString.equals(this.lastEventsResponseString)) {

            boolean success = this.companyManager.getDatabase().replaceEvents(response);

            if (success) {
                this.lastEventsResponseString = responseString;

                // Event managers are refreshed on the main thread, while the expired-event cleanup
                // below runs on the current thread right after the replacement.
                App.getInstance().runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        EventsDownloadManager.this.companyManager.updateEvents(eventsTimestampedFromEvents(response.getEvents()));
                    }
                });

                this.companyManager.getDatabase().removeDataForExpiredEvents();

            } else {

                App.getInstance().runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        EventsDownloadManager.this.companyManager.postNotificationEventsUpdateWithResult(NotificationResult.FAILURE);
                    }
                });
            }

        } else {
            App.getInstance().runOnMain(new Runnable() {
                @Override
                public void run() {
                    EventsDownloadManager.this.companyManager.postNotificationEventsUpdateWithResult(NotificationResult.NO_CHANGE);
                }
            });
        }
    }

    /**
     * Each new event is passed to createFromOld together with the EventTimestamped of any existing
     * manager for the same id, keeping the order of the incoming list.
     */
    List<EventTimestamped> eventsTimestampedFromEvents(List<NUTEvent> events) {

        List<EventTimestamped> eventsTimestamped = new ArrayList<>();

        for (NUTEvent event : events) {

            EventTimestamped oldEvent = null;

            try {
                // If no manager exists for the id, or the lookup throws, oldEvent stays null and
                // createFromOld receives null.
                oldEvent = this.companyManager.getEventManagers().get(event.getId()).getEventTimestamped();
            } catch (Exception e) {}

            EventTimestamped eventTimestamped = EventTimestamped.createFromOld(oldEvent, event);

            eventsTimestamped.add(eventTimestamped);
        }

        return eventsTimestamped;
    }
}
