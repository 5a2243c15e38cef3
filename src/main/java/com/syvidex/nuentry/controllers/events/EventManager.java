/*
 * Manages ticket scanning for one event. After setup, a periodic download operation requests
 * ticket bundles for the event from the company session and queues them in a bundle buffer. It
 * pauses while that buffer is full and asks again at once while the server reports more pages.
 * Scan checks look up local ticket data through the database service and turn it into a status.
 * Admissions and guest or attendance queries go straight to that service, scoped to this event's
 * identifier. The setup method must run before tick or any ticket lookup, because those paths use
 * the fields it fills.
 */
package com.syvidex.nuentry.controllers.events;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.syvidex.nuentry.App;
import com.syvidex.nuentry.EventTimestamped;
import com.syvidex.nuentry.NUTEvent;
import com.syvidex.nuentry.R;
import com.syvidex.nuentry.TicketTypeAccessManager;
import com.syvidex.nuentry.controllers.Evaluator;
import com.syvidex.nuentry.controllers.company.CompanyDatabase;
import com.syvidex.nuentry.controllers.company.PeriodicOperation;
import com.syvidex.nuentry.controllers.company.PeriodicOperationResult;
import com.syvidex.nuentry.controllers.events.guests.GuestsCollection;
import com.syvidex.nuentry.controllers.events.guests.detail.GuestAndGuestList;
import com.syvidex.nuentry.controllers.network.CompanySessionManager;
import com.syvidex.nuentry.controllers.network.api.ticket.Ticket;
import com.syvidex.nuentry.controllers.network.api.ticket.TicketsResponse;
import com.syvidex.nuentry.helpers.Completion;
import com.syvidex.nuentry.models.attendance.AttendanceTicketList;
import com.syvidex.nuentry.models.notifications.NotificationResult;
import com.syvidex.nuentry.models.tickets.admission.TicketAdmissionResult;
import com.syvidex.nuentry.models.tickets.check.TicketCheckResult;
import com.syvidex.nuentry.models.tickets.check.TicketCheckStatus;
import com.syvidex.nuentry.models.tickets.data.TicketLocalData;
import com.syvidex.nuentry.models.tickets.download.TicketBundlesBuffer;
import com.syvidex.nuentry.models.tickets.download.TicketsBundle;
import com.syvidex.nuentry.nfcentry.NfcTicketForDatabase;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class EventManager {

    /**
     * Key under which the ticket download operation is stored in the operations map; it is the
     * only entry ever added.
     */
    private static final String TicketsDownloadOperation = "TicketsDownloadOperation";

    /**
     * Delays given to the download operation: 2.5 after a pass that found no more pages, 5.0 after
     * a failed request, and 10.0 when the failure had no connection.
     */
    private static final double TicketsDownloadDelayAfterSuccessfulExecution = 2.5;
    private static final double TicketsDownloadDelayAfterFailedExecution = 5.0;
    private static final double TicketsDownloadDelayAfterFailedExecutionNoConnection = 10.0;

    private AtomicBoolean finalized = new AtomicBoolean(false);

    private String identifier;

    private EventTimestamped eventTimestamped;

    private TicketTypeAccessManager ticketTypesAccessManager = new TicketTypeAccessManager();

    /**
     * Periodic operations keyed by name; tick advances each of them.
     */
    private Map<String, PeriodicOperation> operations = new HashMap<>();

    private CompanySessionManager companySessionManager;

    private CompanyDatabase database;

    private EventDatabaseService databaseService;

    private TicketBundlesBuffer ticketBundlesBuffer;

    /**
     * Read back by isVisibleToUser; starts as true before any setActive call.
     */
    private boolean active = true;

    /**
     * Shared by the database service and the bundle buffer, so the background work of both runs on
     * one cached thread pool.
     */
    private ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * Order matters here. The identifier is taken from the event before the ticket-type manager is
     * initialised with it. The services and buffer are created before the download operation is
     * registered, because that operation's blocks read companySessionManager, eventTimestamped and
     * ticketBundlesBuffer once it is ticked.
     */
    public void setupWithEventAndCompanySessionManagerAndDatabase(final EventTimestamped event, CompanySessionManager companySessionManager, CompanyDatabase database) {
        this.identifier = event.getIdentifier();

        this.eventTimestamped = event;

        this.ticketTypesAccessManager.initWithEventId(this.identifier);

        this.companySessionManager = companySessionManager;

        this.database = database;

        this.databaseService = new EventDatabaseService(this, this.database, executor);

        this.ticketBundlesBuffer = new TicketBundlesBuffer(this, executor);

        this.setupPeriodicOperations();
    }

    private void setupPeriodicOperations() {
        this.setupTicketDownloadOperation();
    }

    private void setupTicketDownloadOperation() {

        PeriodicOperation operation = new PeriodicOperation();
        operation.setDelayAfterFailedExecution(TicketsDownloadDelayAfterFailedExecution);
        operation.setDelayAfterSuccessfulExecution(TicketsDownloadDelayAfterSuccessfulExecution);
        operation.setDelayAfterFailedExecutionNoConnection(TicketsDownloadDelayAfterFailedExecutionNoConnection);

        // Each run requests this event's tickets starting from the event's ticket download time. A
        // non-null bundle is added to the buffer and counts as success; a null response counts as
        // failure.
        operation.setExecutionBlock(new Runnable() {
            @Override
            public void run() {
                EventManager.this.companySessionManager.getTicketsForEventIdAndStartTime(EventManager.this.eventTimestamped.getIdentifier(), EventManager.this.eventTimestamped.getTicketDownloadTime(), new Completion<TicketsBundle>() {
                    @Override
                    public void run(TicketsBundle response) {
                        if (response != null) {
                            EventManager.this.ticketBundlesBuffer.addBundle(response);

                            // The last page (hasMore false) yields SUCCESS_DELAY, so polling
                            // resumes only after the 2.5 success delay.
                            boolean hasMore = response.hasMore();

                            // More pages pending: fetch the next one right away
                            PeriodicOperationResult result = hasMore ? PeriodicOperationResult.SUCCESS_NO_DELAY : PeriodicOperationResult.SUCCESS_DELAY;

                            operation.completedWithResult(result);

                        } else {
                            operation.completedWithResult(PeriodicOperationResult.FAIL);
                        }
                    }
                });
            }
        });

        // Stops the operation from running while the buffer reports full, so downloading stays
        // paused until isFull returns false again.
        operation.setCanExecuteBlock(new Evaluator<Boolean>() {
            @Override
            public Boolean evaluate() {
                return !EventManager.this.ticketBundlesBuffer.isFull();
            }
        });

        this.operations.put(TicketsDownloadOperation, operation);

    }

    /**
     * Forwards the same time value to each registered operation; with only the download operation
     * registered, this is what drives ticket polling.
     */
    public void tick(double time) {

        for (PeriodicOperation operation : this.operations.values()) {
            operation.tick(time);
        }
    }

    public void updateWithEvent(NUTEvent event) {
    }

    public String getIdentifier() {
        return this.identifier;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public EventTimestamped getEventTimestamped() {
        return this.eventTimestamped;
    }

    public boolean isVisibleToUser() {
        return this.active;
    }

    /**
     * Returns null until setup has created the buffer, so callers must handle a missing progress
     * value.
     */
    public Float getTicketsDownloadProgress() {
        return this.ticketBundlesBuffer == null ? null : this.ticketBundlesBuffer.getTicketsDownloadProgress();
    }

    public boolean saveTickets(TicketsResponse response) {
        // Returns the database's success flag unchanged; tickets are stored under this event's
        // identifier.
        boolean success = this.database.saveTicketsWithResponseAndEventId(response, this.identifier);
        return success;
    }

    public void postNotificationTicketsDownloadWithResultAndProgress(NotificationResult success, Float progress) {

        // Sent through LocalBroadcastManager, so only receivers inside this app that are
        // registered for this action get it; the extras carry the event id and the progress value.
        Intent intent = new Intent("com.syvidex.events.download");

        intent.putExtra("eventId", this.identifier);
        intent.putExtra("progress", progress);

        LocalBroadcastManager.getInstance(App.getContext()).sendBroadcast(intent);
    }

    /**
     * Looks up by barcode only, passing null for the NFC id; the callback builds the status from
     * whatever local data comes back.
     */
    public void checkTicketWithBarcode(String code, final Completion<TicketCheckResult> completion) {
        this.databaseService.getTicketLocalDataWithBarcodeOrNfcId(code, null, this.identifier, new Completion<TicketLocalData>() {
            @Override
            public void run(TicketLocalData ticketLocalData) {
                TicketCheckResult checkResult = EventManager.this.checkResultFromTicketLocalData(ticketLocalData);
                completion.run(checkResult);
            }
        });
    }

    /**
     * Same path as the barcode check, with the code passed as the NFC id and the barcode left
     * null.
     */
    public void checkTicketWithNfcId(String code, final Completion<TicketCheckResult> completion) {
        this.databaseService.getTicketLocalDataWithBarcodeOrNfcId(null, code, this.identifier, new Completion<TicketLocalData>() {
            @Override
            public void run(TicketLocalData ticketLocalData) {
                TicketCheckResult checkResult = EventManager.this.checkResultFromTicketLocalData(ticketLocalData);
                completion.run(checkResult);
            }
        });
    }

    /**
     * Status rules: no ticket gives INVALID, and a ticket whose variable status is anything but
     * sold gives ALREADY_SCANNED. A sold ticket gives NOT_YET_VALID if validFrom is after now,
     * NO_LONGER_VALID if validTo is before now, and otherwise VALID. A null bound is skipped.
     * Example: a sold ticket with validFrom one hour ahead and validTo tomorrow gives
     * NOT_YET_VALID, because the validFrom test runs first.
     */
    private TicketCheckResult checkResultFromTicketLocalData(TicketLocalData ticketLocalData) {

        Ticket resultTicket = ticketLocalData.getTicket();

        TicketCheckResult checkResult = new TicketCheckResult();

        // Order counts are copied even when no ticket was found.
        checkResult.setTicketsInOrderCount(ticketLocalData.getTicketsInOrderCount());

        checkResult.setTicketsInOrderScanned(ticketLocalData.getTicketsInOrderScanned());

        if (resultTicket == null) {
            checkResult.setStatus(TicketCheckStatus.INVALID);
        } else {
            if (resultTicket.getVariable().getStatus().equals("sold")) {
                Date now = new Date();
                if (resultTicket.getStable().getValidFrom() != null && resultTicket.getStable().getValidFrom().after(now)) {
                    checkResult.setStatus(TicketCheckStatus.NOT_YET_VALID);
                } else if (resultTicket.getStable().getValidTo() != null && resultTicket.getStable().getValidTo().before(now)) {
                    checkResult.setStatus(TicketCheckStatus.NO_LONGER_VALID);
                } else {
                    checkResult.setStatus(TicketCheckStatus.VALID);
                }
            } else {
                checkResult.setStatus(TicketCheckStatus.ALREADY_SCANNED);
            }
        }

        // Any exception here is swallowed, including the one raised when no ticket was found. The
        // ticket-type flag is then left untouched and the status set above still stands.
        try {
            String ticketTypeId = ticketLocalData.getTicket().getConstant().getTypeId();
            checkResult.setTicketTypeActive(this.ticketTypesAccessManager.isTicketTypeIdActive(ticketTypeId));
        } catch (Exception e) {
        }

        // Ticket data entries and the transaction id are filled only when a ticket exists.
        if (resultTicket != null) {
            checkResult.fillTicketDataEntriesAndTransactionIdFromTicket(resultTicket);
        }

        return checkResult;
    }

    /**
     * Admission is handed to the database service; the completion receives the service's result.
     */
    public void admitTicketWithBarcode(String barcode, NfcTicketForDatabase nfcTicket, final Completion<TicketAdmissionResult> completion) {

        this.databaseService.admitTicketWithBarcode(barcode, nfcTicket, completion);
    }

    public void admitOrderWithTransactionId(String transactionId, final Completion<TicketAdmissionResult> completion) {
        this.databaseService.admitOrderWithTransactionId(transactionId, completion);
    }

    /**
     * Logs when the garbage collector finalises this manager, then defers to Object's finalizer.
     */
    @Override
    public void finalize() throws Throwable {

        Log.v("eventManager", "destroyed");

        super.finalize();
    }

    public void getTicketsWithCustomerName(String key, int offset, Completion<AttendanceTicketList> completion) {
        this.databaseService.getTicketsWithCustomerName(key, offset, completion);
    }

    public void getGuestsWithGuestListId(String id, String key, int offset, Completion<GuestsCollection> completion) {
        // The event scope comes from this manager's identifier; the guest list id, key and offset
        // are passed through unchanged.
        this.databaseService.getGuestsWithEventId(this.identifier, id, key, offset, completion);
    }

    public void setGuestListSyncData(String data) {
        // Writes straight into the shared EventTimestamped, so other holders of that object see
        // the new sync data.
        this.eventTimestamped.guestListSync = data;
    }

    public TicketTypeAccessManager getTicketTypesAccessManager() {
        return this.ticketTypesAccessManager;
    }

    /**
     * Maps the four known scan modes to labels. Only qr-only uses a localised string resource, and
     * any other mode yields an empty string.
     */
    public String getScanModeLabel() {
        String scanMode = this.getScanMode();
        return scanMode.equals("qr-only") ? App.getContext().getString(R.string.qr_only) : scanMode.equals("scan-nfc") ? "Scan NFC" : scanMode.equals("pair-nfc-no-credits") ? "Pair NFC Online" : scanMode.equals("pair-nfc-with-credits") ? "Pair NFC Offline" : "";
    }

    public String getScanMode() {
        return this.getEventTimestamped().getEvent().getScanMode();
    }

    /**
     * NFC scanning covers scan-nfc and both pairing modes; qr-only and unrecognised modes return
     * false.
     */
    public boolean scanNfcEnabled() {
        String scanMode = this.getEventTimestamped().getEvent().getScanMode();
        return scanMode.equals("scan-nfc") || scanMode.equals("pair-nfc-no-credits") || scanMode.equals("pair-nfc-with-credits"); }

    /**
     * Pairing covers only the two pair-nfc modes, with or without credits.
     */
    public boolean nfcPairingEventEnabled() {
        String scanMode = this.getEventTimestamped().getEvent().getScanMode();
        return scanMode.equals("pair-nfc-no-credits") || scanMode.equals("pair-nfc-with-credits"); }

    public boolean nfcPairingWithCreditsEnabled() {
        return this.getEventTimestamped().getEvent().getScanMode().equals("pair-nfc-with-credits"); }

    public void getGuestWithId(String id, Completion<GuestAndGuestList> completion) {
        this.databaseService.getGuestWithId(id, completion);
    }
}
