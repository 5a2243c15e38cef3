/*
 * Builds the periodic job that uploads local ticket sync data to the server in groups. Each run
 * hops to the main thread and asks the database for a sync group of 32 tickets. It uploads that
 * group through the session manager and, on success, marks the tickets done, then maps the final
 * status to a PeriodicOperation result. A successful batch reruns on the next tick, an empty one
 * waits the success delay, and failures wait a shorter delay that depends on whether the
 * connection was missing.
 */
package com.syvidex.nuentry.controllers.company;

import com.syvidex.nuentry.App;
import com.syvidex.nuentry.controllers.network.CompanySessionManager;
import com.syvidex.nuentry.helpers.Completion;
import com.syvidex.nuentry.models.tickets.admission.TicketSyncGroupRetrievalStatus;
import com.syvidex.nuentry.models.tickets.admission.TicketsSyncGroup;
import com.syvidex.nuentry.models.tickets.admission.TicketsSyncGroupUploadResult;
import com.syvidex.nuentry.models.tickets.admission.TicketsSyncGroupUploadStatus;

import java.util.concurrent.atomic.AtomicBoolean;

public class TicketUploadManager {
    private static final double TicketsUploadDelayAfterSuccessfulExecution = 30;
    private static final double TicketsUploadDelayAfterFailedExecution = 5;
    private static final double TicketsUploadDelayAfterFailedExecutionNoConnection = 10;

    private CompanySessionManager companySessionManager;
    private CompanyDatabase database;
    /**
     * Checked before every asynchronous step; once set, a run in progress returns without
     * reporting a result, so the operation's executing flag stays set and later ticks start no new
     * run.
     */
    private AtomicBoolean finalized;

    public TicketUploadManager(CompanySessionManager companySessionManager, CompanyDatabase database){
        this.finalized = new AtomicBoolean(false);
        this.companySessionManager = companySessionManager;
        this.database = database;
    }

    public void finalizeWork(){
        this.finalized.set(true);
    }

    public PeriodicOperation setupTicketsUploadOperation(){
        // The default constructor ignores forced requests that arrive during a run.
        final PeriodicOperation operation = new PeriodicOperation();
        operation.setDelayAfterFailedExecution(TicketsUploadDelayAfterFailedExecution);
        operation.setDelayAfterFailedExecutionNoConnection(TicketsUploadDelayAfterFailedExecutionNoConnection);
        operation.setDelayAfterSuccessfulExecution(TicketsUploadDelayAfterSuccessfulExecution);
        operation.setExecutionBlock(new Runnable() {
            @Override
            public void run() {
                // The execution block returns at once, leaving the operation marked as executing
                // until one of the completions below reports back.
                App.getInstance().runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        uploadTicketsWithOperation(operation);

                    }
                });
            }
        });
        return operation;
    }

    private void uploadTicketsWithOperation(final PeriodicOperation operation){
        if (finalized.get()) return;

        final int ticketsCount = 32;
        database.createTicketsSyncGroupWithTicketCount(ticketsCount, new Completion<TicketsSyncGroup>() {
            @Override
            public void run(final TicketsSyncGroup group) {
                if (finalized.get()) return;

                // A group that could not be built counts as a plain failure, without contacting
                // the server.
                if (group.getStatus() == TicketSyncGroupRetrievalStatus.SUCCESS) {
                    companySessionManager.uploadTicketsGroup(group, new Completion<TicketsSyncGroupUploadResult>() {
                        @Override
                        public void run(final TicketsSyncGroupUploadResult uploadResult) {
                            if (finalized.get()) return;

                            if (uploadResult.getStatus() == TicketsSyncGroupUploadStatus.SUCCESS) {
                                // Upload success alone does not decide the result: a failed update
                                // of the tickets' sync status reports FAILURE and waits the
                                // failure delay.
                                database.changeTicketsSyncStatusToDone(new Completion<Boolean>() {
                                    @Override
                                    public void run(final Boolean success) {
                                        if (finalized.get()) return;

                                        TicketsSyncGroupUploadStatus status = success ? TicketsSyncGroupUploadStatus.SUCCESS : TicketsSyncGroupUploadStatus.FAILURE;
                                        ticketUploadCompletedWithStatus(status, operation);
                                    }
                                });
                            } else if (uploadResult.getStatus() == TicketsSyncGroupUploadStatus.NOTHING_TO_UPLOAD) {
                                ticketUploadCompletedWithStatus(TicketsSyncGroupUploadStatus.NOTHING_TO_UPLOAD, operation);
                            } else if (uploadResult.getStatus() == TicketsSyncGroupUploadStatus.FAILURE_NO_CONNECTION) {
                                ticketUploadCompletedWithStatus(TicketsSyncGroupUploadStatus.FAILURE_NO_CONNECTION, operation);
                            } else {
                                ticketUploadCompletedWithStatus(TicketsSyncGroupUploadStatus.FAILURE, operation);
                            }
                        }
                    });
                } else {
                    ticketUploadCompletedWithStatus(TicketsSyncGroupUploadStatus.FAILURE, operation);
                }
            }
        });
    }

    /**
     * Maps upload status to scheduling: SUCCESS reruns at the next tick, NOTHING_TO_UPLOAD waits
     * 30, FAILURE waits 5 and FAILURE_NO_CONNECTION waits 10, in the time units passed to tick.
     */
    private void ticketUploadCompletedWithStatus(TicketsSyncGroupUploadStatus status, PeriodicOperation operation){
        switch (status){
            case NOTHING_TO_UPLOAD:
                operation.completedWithResult(PeriodicOperationResult.SUCCESS_DELAY);
                break;
            case FAILURE:
                operation.completedWithResult(PeriodicOperationResult.FAIL);
                break;
            case FAILURE_NO_CONNECTION:
                operation.completedWithResult(PeriodicOperationResult.FAIL_NO_CONNECTION);
                break;
            case SUCCESS:
                operation.completedWithResult(PeriodicOperationResult.SUCCESS_NO_DELAY);
                break;
        }
    }
}
