/*
 * Builds the periodic job that pulls guest data for events in batches and stores it in the company
 * database. Each run asks the company manager for up to 100 pending queries and sends them through
 * the session manager. A non-null response is saved on a background thread, and the outcome goes
 * back to the PeriodicOperation on the main thread. A response with guests ends the run with
 * SUCCESS_NO_DELAY, so the next tick fetches again at once; an empty batch or a null response ends
 * with FAIL.
 */
package com.syvidex.nuentry.controllers.company;

import android.util.Log;

import com.syvidex.nuentry.App;
import com.syvidex.nuentry.controllers.network.api.guest.EventGuestDataQuery;
import com.syvidex.nuentry.controllers.network.api.guest.GuestDataResponse;
import com.syvidex.nuentry.helpers.Completion;

import java.util.List;

public class GuestDataDownloadManager {
    /**
     * Delays are in the same units as the time passed to PeriodicOperation.tick; the success and
     * plain-failure waits are equal here.
     */
    private static final double GuestDataDownloadDelayAfterSuccessfulExecution = 2.5;
    private static final double GuestDataDownloadDelayAfterFailedExecution = 2.5;
    private static final double GuestDataDownloadDelayAfterFailedExecutionNoConnection = 6;

    private CompanyManager companyManager;

    public GuestDataDownloadManager(CompanyManager companyManager) {
        this.companyManager = companyManager;
    }

    public PeriodicOperation setupGuestDataDownloadOperation() {
        // Passing false keeps forced requests that arrive mid-run, so a requestInstantExecution
        // during a download starts another run as soon as this one reports a delayed or failed
        // result.
        final PeriodicOperation operation = new PeriodicOperation(false);
        operation.setDelayAfterFailedExecution(GuestDataDownloadDelayAfterFailedExecution);
        operation.setDelayAfterFailedExecutionNoConnection(GuestDataDownloadDelayAfterFailedExecutionNoConnection);
        operation.setDelayAfterSuccessfulExecution(GuestDataDownloadDelayAfterSuccessfulExecution);
        operation.setExecutionBlock(new Runnable() {
            @Override
            public void run() {
                Log.d("NetGuest", "start process guest data");
                int limit = 100;
                final List<EventGuestDataQuery> queries = companyManager.getEventsGuestDataQueriesWithLimit(limit);
                // No queries means nothing to fetch, which is reported as FAIL, so the next
                // attempt waits the failure delay.
                if (queries.size() == 0) {
                    operation.completedWithResult(PeriodicOperationResult.FAIL);
                    return;
                }
                companyManager.getCompanySessionManager().getGuestDataForEvents(queries, new Completion<GuestDataResponse>() {
                    @Override
                    public void run(final GuestDataResponse response) {
                        Log.d("NetGuest", "process guest data");
                        if (response != null) {
                            // Saving runs off the main thread; only the completion call is posted
                            // back to main.
                            App.getInstance().runAsync(new Runnable() {
                                @Override
                                public void run() {
                                    boolean hasMore = saveGuestData(response);
                                    // hasMore reflects only whether the response carried guests,
                                    // not whether the database save succeeded.
                                    final PeriodicOperationResult operationResult = hasMore ? PeriodicOperationResult.SUCCESS_NO_DELAY : PeriodicOperationResult.SUCCESS_DELAY;
                                    App.getInstance().runOnMain(new Runnable() {
                                        @Override
                                        public void run() {
                                            operation.completedWithResult(operationResult);
                                        }
                                    });
                                }
                            });

                        } else {
                            operation.completedWithResult(PeriodicOperationResult.FAIL);
                        }
                    }
                });
            }
        });
        return operation;
    }

    /**
     * Returns true when the response holds at least one guest, which the caller reads as more data
     * possibly waiting. The events' sync state is advanced only after a successful save, while the
     * update notification is posted to the main thread either way. Null content or a null guest
     * list count as no guests.
     */
    boolean saveGuestData(GuestDataResponse response) {
        boolean success = companyManager.getDatabase().saveGuestData(response);
        if (success) {
            companyManager.updateEventsGuestListSync(response.getEventsSync());
        }
        App.getInstance().runOnMain(new Runnable() {
            @Override
            public void run() {
                companyManager.postNotificationGuestDataUpdated();
            }
        });
        return response.content != null && response.content.guests != null ? response.content.guests.size() > 0 : false;
    }
}
