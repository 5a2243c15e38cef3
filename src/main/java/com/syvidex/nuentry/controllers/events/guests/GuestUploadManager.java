/*
 * Builds a repeating job that uploads pending guest attendance changes to the server in batches.
 * Each run moves to the main thread and asks the database for a group of up to 100 guests. A
 * successful group is uploaded, and after a successful upload the database marks the synced guests
 * done. Every path then reports a result to the PeriodicOperation, which chooses the delay before
 * the next run. finalizeWork sets a shared flag that is checked after each asynchronous step; once
 * it is set, the chain stops and no result is reported.
 */
package com.syvidex.nuentry.controllers.events.guests;

import com.syvidex.nuentry.App;
import com.syvidex.nuentry.controllers.company.CompanyDatabase;
import com.syvidex.nuentry.controllers.company.PeriodicOperation;
import com.syvidex.nuentry.controllers.company.PeriodicOperationResult;
import com.syvidex.nuentry.controllers.network.CompanySessionManager;
import com.syvidex.nuentry.helpers.Completion;

import java.util.concurrent.atomic.AtomicBoolean;

public class GuestUploadManager {

    /**
     * Handed to the operation as its delays after a successful run, a failed run and a failed run
     * without connection; PeriodicOperation decides how they are applied.
     */
    private static final double GuestsUploadDelayAfterSuccessfulExecution = 30.0;
    private static final double GuestsUploadDelayAfterFailedExecution = 5.0;
    private static final double GuestsUploadDelayAfterFailedExecutionNoConnection = 200.0;

    private CompanySessionManager companySessionManager;
    private CompanyDatabase database;

    /**
     * Atomic because it is read inside callbacks that may run on other threads.
     */
    private AtomicBoolean finalized;

    public GuestUploadManager(CompanySessionManager companySessionManager, CompanyDatabase database) {
        this.finalized = new AtomicBoolean(false);
        this.companySessionManager = companySessionManager;
        this.database = database;
    }

    /**
     * Does not cancel calls already in progress; the next finalized check in the upload chain
     * stops it there.
     */
    public void finalizeWork() {
        this.finalized.set(true);
    }

    public PeriodicOperation setupGuestsUploadOperation() {
        final PeriodicOperation operation = new PeriodicOperation();

        operation.setDelayAfterFailedExecution(GuestUploadManager.GuestsUploadDelayAfterFailedExecution);
        operation.setDelayAfterFailedExecutionNoConnection(GuestUploadManager.GuestsUploadDelayAfterFailedExecutionNoConnection);
        operation.setDelayAfterSuccessfulExecution(GuestUploadManager.GuestsUploadDelayAfterSuccessfulExecution);

        // The periodic block does no work itself; it posts the upload onto the main thread through
        // App.
        operation.setExecutionBlock(new Runnable(){
            @Override
            public void run() {
                App.getInstance().runOnMain(new Runnable(){
                    @Override
                    public void run() {
                        uploadGuestsWithOperation(operation);
                    }
                });
            }
        });

        return operation;
    }

    private void uploadGuestsWithOperation(final PeriodicOperation operation) {
        if(!this.finalized.get()) {
            // Maximum number of guests taken into one upload group.
            int limit = 100;
            this.database.createGuestsSyncGroupWithGuestCount(limit, new Completion<GuestsSyncGroup>() {
                @Override
                public void run(final GuestsSyncGroup guestsSyncGroup) {
                    // Checked again after each asynchronous step, because finalizeWork may have
                    // been called while that step was running.
                    if(!finalized.get()) {
                        // A group whose retrieval did not succeed is reported as FAILURE without
                        // any network call.
                        if(guestsSyncGroup.getStatus() == GuestsSyncGroupRetrievalStatus.SUCCEEDED) {
                            companySessionManager.uploadGuestsGroup(guestsSyncGroup, new Completion<GuestsSyncGroupUploadResult>() {
                                @Override
                                public void run(final GuestsSyncGroupUploadResult result) {
                                    if (!finalized.get()) {
                                        if (result.getStatus() == GuestsSyncGroupUploadStatus.SUCCESS) {
                                            // Sync rows are marked done only after the server
                                            // accepts the group. The run counts as SUCCESS only if
                                            // that update also succeeds; otherwise it counts as
                                            // FAILURE.
                                            database.changeGuestsSyncStatusToDoneWithCompletion(new Completion<Boolean>() {
                                                @Override
                                                public void run(Boolean success) {
                                                    if (!finalized.get()) {
                                                        GuestsSyncGroupUploadStatus status;
                                                        if (success) {
                                                            status = GuestsSyncGroupUploadStatus.SUCCESS;
                                                        } else {
                                                            status = GuestsSyncGroupUploadStatus.FAILURE;
                                                        }

                                                        guestUploadCompletedWithStatus(status, operation);
                                                    }
                                                }
                                            });
                                        } else if (result.getStatus() == GuestsSyncGroupUploadStatus.NOTHING_TO_UPLOAD) {
                                            guestUploadCompletedWithStatus(GuestsSyncGroupUploadStatus.NOTHING_TO_UPLOAD, operation);
                                        } else if (result.getStatus() == GuestsSyncGroupUploadStatus.FAILURE_NO_CONNECTION) {
                                            guestUploadCompletedWithStatus(GuestsSyncGroupUploadStatus.FAILURE_NO_CONNECTION, operation);
                                        } else {
                                            guestUploadCompletedWithStatus(GuestsSyncGroupUploadStatus.FAILURE, operation);
                                        }
                                    }
                                }
                            });
                        } else {
                            guestUploadCompletedWithStatus(GuestsSyncGroupUploadStatus.FAILURE, operation);
                        }
                    }
                }
            });
        }
    }

    /**
     * Maps an upload status to a periodic result. For example, SUCCESS becomes SUCCESS_NO_DELAY so
     * the next batch can follow at once, while NOTHING_TO_UPLOAD becomes SUCCESS_DELAY.
     */
    private void guestUploadCompletedWithStatus(GuestsSyncGroupUploadStatus status, PeriodicOperation operation) {
        switch (status) {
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
            // All four current statuses have cases above, so this branch is reached only if the
            // enum gains a value.
            default:
                break;
        }
    }

}
