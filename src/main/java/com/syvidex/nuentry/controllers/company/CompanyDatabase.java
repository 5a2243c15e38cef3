/*
 * Stores one company's events, tickets, data capture questions, guest lists and guests in SQLite,
 * and reads them back as summaries and sync batches. Bulk writers (replaceEvents,
 * saveTicketsWithResponseAndEventId, saveGuestData, removeDataForExpiredEvents) run on the
 * caller's thread and return a boolean. The other readers and status changers post work to a
 * shared thread pool and hand their result to a Completion on the main thread through
 * App.runOnMain. After finalizeWork, the methods that check the finalized flag return at once:
 * bulk writers return false, and async methods return without ever calling their completion.
 * Upload batches follow a cycle: a create…SyncGroup call moves rows to the in-progress status and
 * reads them, then a change…SyncStatusToDone call marks every in-progress row as done.
 */
package com.syvidex.nuentry.controllers.company;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.syvidex.nuentry.App;
import com.syvidex.nuentry.EventTimestamped;
import com.syvidex.nuentry.NUTEvent;
import com.syvidex.nuentry.controllers.bundle.TicketAndGuestSummary;
import com.syvidex.nuentry.controllers.database.scheme.sql.DatabaseSchemeSQL;
import com.syvidex.nuentry.controllers.events.datacapture.DataCaptureManager;
import com.syvidex.nuentry.controllers.events.guests.GuestListSummary;
import com.syvidex.nuentry.controllers.events.guests.GuestSync;
import com.syvidex.nuentry.controllers.events.guests.GuestsSyncGroup;
import com.syvidex.nuentry.controllers.events.guests.GuestsSyncGroupRetrievalStatus;
import com.syvidex.nuentry.controllers.network.api.event.EventsResponse;
import com.syvidex.nuentry.controllers.network.api.guest.EventSync;
import com.syvidex.nuentry.controllers.network.api.guest.Guest;
import com.syvidex.nuentry.controllers.network.api.guest.GuestDataResponse;
import com.syvidex.nuentry.controllers.network.api.guest.GuestList;
import com.syvidex.nuentry.controllers.network.api.ticket.DataCaptureQuestion;
import com.syvidex.nuentry.controllers.network.api.ticket.Ticket;
import com.syvidex.nuentry.controllers.network.api.ticket.TicketsResponse;
import com.syvidex.nuentry.helpers.Completion;
import com.syvidex.nuentry.models.tickets.admission.TicketSync;
import com.syvidex.nuentry.models.tickets.admission.TicketSyncGroupRetrievalStatus;
import com.syvidex.nuentry.models.tickets.admission.TicketsSyncGroup;
import com.syvidex.nuentry.models.tickets.check.TicketSummary;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class CompanyDatabase {

    /**
     * One-way stop flag, set by finalizeWork and never cleared here. It is read only at method
     * entry on the caller's thread, so tasks already handed to the executor still run and still
     * call their completions.
     */
    private AtomicBoolean finalized = new AtomicBoolean(false);
    private CompanyDatabaseHelper databaseHelper;
    /**
     * A cached pool starts a new thread when none is idle, so tasks submitted one after another
     * can run at the same time against the same database, with no ordering between them.
     */
    private ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Shared question cache: saveTicketsWithResponseAndEventId adds questions through it as they
     * are saved, getEventsWithCompletion refills it from the database, and getDataCaptureManager
     * hands it out.
     */
    private DataCaptureManager dataCaptureManager;

    /**
     * The id is prefixed before the helper lookup, for example "42" becomes "c42". Only the
     * prefixed value reaches getDatabaseHelper, and it is not stored on this object.
     */
    public CompanyDatabase(String companyId) {
        companyId = "c" + companyId;
        this.dataCaptureManager = new DataCaptureManager();
        this.databaseHelper = App.mainManager.getDatabaseHelper(companyId);
    }

    /**
     * After this call, every method that checks the flag does nothing. Async callers waiting on a
     * completion are not notified.
     */
    public void finalizeWork() {
        this.finalized.set(true);
    }

    public CompanyDatabaseHelper getDatabaseHelper() {
        return this.databaseHelper;
    }

    /**
     * Makes the stored events match the response. Events whose id is missing from the response are
     * deleted, and the rest are upserted, all inside one transaction. Any failure leaves the
     * transaction unmarked, so the delete and every upsert roll back together. Returns false
     * without touching the database once finalized.
     */
    public boolean replaceEvents(EventsResponse eventsResponse) {
        if (this.finalized.get()) {
            return false;
        }

        boolean success = true;
        SQLiteDatabase sqLiteDatabase = this.databaseHelper.getWritableDatabase();

        sqLiteDatabase.beginTransactionNonExclusive();

        try {
            List<NUTEvent> events = eventsResponse.getEvents();

            /* Delete event that aren't in list anymore */
            List<String> identifiersList = identifiersFromEvents(events);

            // Builds one "?" placeholder per id, separated by ", ". Three ids give "(?, ?, ?)":
            // the comma is skipped after the last index (i == size - 1). An empty event list gives
            // "()".
            String eventsSQLInList = "(";
            for (int i = 0; i < identifiersList.size(); i++) {
                eventsSQLInList = eventsSQLInList + "?";
                if (i < identifiersList.size() - 1) {
                    eventsSQLInList = eventsSQLInList + ", ";
                }
            }
            eventsSQLInList = eventsSQLInList + ")";

            // The ids are bound as arguments rather than written into the SQL, so their order in
            // identifiersList must match the placeholder order.
            String sqlStr = DatabaseSchemeSQL.removeEventsNotInSet(eventsSQLInList);
            try {
                sqLiteDatabase.execSQL(sqlStr, identifiersList.toArray());
            } catch (Exception e) {
                e.printStackTrace();
                success = false;
            }
            /* end delete lines */

            /* start insert/replace lines */
            if (success) {
                // Stops at the first event whose upsert reports failure. The false success then
                // keeps setTransactionSuccessful from running, so earlier upserts in the loop roll
                // back too.
                for (NUTEvent nutEvent : events) {
                    success = nutEvent.upsertWithDatabase(sqLiteDatabase);
                    if (!success) {
                        break;
                    }
                }
            }
            /* end replace/insert lines */
            if (success) {
                sqLiteDatabase.setTransactionSuccessful();
            }
        } catch (Exception e) {
            Log.e("DB", "replaceEvents exception: " + e.toString());
            e.printStackTrace();
            success = false;
        } finally {
            // Always ends the transaction. It commits only when setTransactionSuccessful ran, and
            // otherwise rolls back.
            sqLiteDatabase.endTransaction();
        }

        return success;
    }

    /**
     * Returns ids in the same order as the events, with duplicates kept, so they line up one to
     * one with the placeholders built from this list's size.
     */
    private List<String> identifiersFromEvents(List<NUTEvent> events) {
        List<String> identifiers = new ArrayList<>();

        for (NUTEvent e : events) {
            identifiers.add(e.getId());
        }

        return identifiers;
    }

    /**
     * Unlike the other writers, this method does not check the finalized flag.
     */
    public boolean removeDataForExpiredEvents() {
        //removes already synced tickets of expired events, then vacuums the database
        boolean success = true;
        SQLiteDatabase sqLiteDatabase = this.databaseHelper.getWritableDatabase();

        sqLiteDatabase.beginTransactionNonExclusive();

        try {
            sqLiteDatabase.execSQL(DatabaseSchemeSQL.removeTicketsForExpiredEvents_syncStatusDone());
            sqLiteDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e("DB", "removeDataForExpiredEvents");
            e.printStackTrace();
            success = false;
        } finally {
            sqLiteDatabase.endTransaction();
        }

        // VACUUM cannot run inside a SQLite transaction, so it is issued only after endTransaction
        // and only when the delete committed. A vacuum failure returns false even though the
        // delete is already committed.
        if (success) {
            try {
                sqLiteDatabase.execSQL(DatabaseSchemeSQL.vacuum());
            } catch (Exception e) {
                Log.e("DB", "vaccum didn't finish");
                e.printStackTrace();
                success = false;
            }
        }

        return success;
    }

    /**
     * Unlike the other readers, this method does not check finalized. It also loads the data
     * capture questions into dataCaptureManager before it calls back. The completion runs on the
     * main thread, where the timer reads the maps it fills.
     */
    public void getEventsWithCompletion(final Completion<List<EventTimestamped>> completion) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final List<EventTimestamped> events = new ArrayList<EventTimestamped>();

                // The same handle is later passed to populateFromDatabase, so both reads use one
                // helper connection.
                SQLiteDatabase sqLiteDatabase = databaseHelper.getWritableDatabase();

                Cursor cursor = sqLiteDatabase.rawQuery(DatabaseSchemeSQL.selectAllEvents(), null);

                try {
                    // An empty table skips the loop and delivers an empty list.
                    if (cursor.moveToFirst()) {
                        do {
                            EventTimestamped event = new EventTimestamped(cursor);
                            if (event != null) {
                                events.add(event);
                            }
                        } while (cursor.moveToNext());
                    }
                } catch (Exception e) {
                    Log.e("DB", "Error while trying to get events from database");
                    e.printStackTrace();
                } finally {
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                }

                // This call sits outside any try. If it throws, run ends early and the completion
                // is never posted.
                dataCaptureManager.populateFromDatabase(sqLiteDatabase);

                App.getInstance().runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        completion.run(events);
                    }
                });
            }
        });
    }

    /**
     * Saves in three phases: data capture questions in one transaction, then tickets in
     * transactions of at most six, then the list end time for the event. Each phase runs only if
     * the ones before it fully succeeded. Unlike replaceEvents, a failed question or ticket upsert
     * does not roll back its transaction: the rest of the batch still commits, and only the final
     * result turns false. Anything thrown outside the inner try blocks, such as from
     * getWritableDatabase, makes the method return false.
     */
    public boolean saveTicketsWithResponseAndEventId(TicketsResponse ticketsResponse, String eventId) {
        if (this.finalized.get()) {
            return false;
        }

        try {
            boolean success = true;
            // Batch size: each ticket transaction holds at most this many upserts.
            int maxSavedInOneTransaction = 6;

            SQLiteDatabase sqLiteDatabase = this.databaseHelper.getWritableDatabase();

            /* save data capture questions */
            sqLiteDatabase.beginTransactionNonExclusive();

            try {
                List<DataCaptureQuestion> dataCaptureQuestions = ticketsResponse.getDataCaptureQuestions();

                // Every question is attempted even after one fails. The transaction still commits
                // the ones that saved, and the false success then skips all ticket saving.
                for (DataCaptureQuestion dataCaptureQuestion : dataCaptureQuestions){
                    boolean saveSuccess = dataCaptureManager.addQuestionWithDatabase(dataCaptureQuestion, sqLiteDatabase);
                    if(!saveSuccess){
                        success = false;
                    }
                }

                sqLiteDatabase.setTransactionSuccessful();
            }  catch (Exception e) {
                Log.e("DB", "save tickets exception: " + e.toString());
                success = false;
            } finally {
                sqLiteDatabase.endTransaction();
            }
            /* end save data capture questions */

            /* save tickets */
            if(success) {
                // Number of batches is ceil(size / 6). For example, 14 tickets give ceil(2.33) = 3
                // batches starting at indexes 0, 6 and 12. Zero tickets give zero batches, and the
                // method goes straight to recording the download time.
                int numberOfLoops = (int) Math.ceil((float) ticketsResponse.getContent().size() / (float) maxSavedInOneTransaction);

                for (int j = 0; j < numberOfLoops; j++) {
                    int firstTicketToAddIndex = j * maxSavedInOneTransaction;
                    sqLiteDatabase.beginTransactionNonExclusive();
                    try {
                        int lastTicketToAdd = maxSavedInOneTransaction;
                        // Only the last batch can be short: it takes size minus its first index.
                        // For 14 tickets that is 14 - 12 = 2, and for 12 tickets it is 12 - 6 = 6.
                        if (j + 1 == numberOfLoops) {
                            lastTicketToAdd = ticketsResponse.getContent().size() - firstTicketToAddIndex;
                        }
                        for (int i = 0; i < lastTicketToAdd; i++) {
                            Ticket ticket = ticketsResponse.getContent().get(firstTicketToAddIndex + i);
                            boolean saveSuccess = ticket.upsertWithDatabaseAndEventId(sqLiteDatabase, eventId);

                            // A failed ticket does not stop its batch or later batches. Those
                            // still run and commit, and the only lasting effect is that the
                            // download time is not recorded.
                            if (!saveSuccess) {
                                success = false;
                            }
                        }

                        sqLiteDatabase.setTransactionSuccessful();
                    } catch (Exception e) {
                        Log.e("DB", "save tickets exception: " + e.toString());
                        success = false;
                    } finally {
                        sqLiteDatabase.endTransaction();
                    }
                }

                // The list end time is written only when every question and ticket saved. Its
                // arguments are bound as time first, then eventId.
                if (success) {
                    sqLiteDatabase.beginTransactionNonExclusive();

                    try {
                        String time = ticketsResponse.getListEndTime();
                        sqLiteDatabase.execSQL(DatabaseSchemeSQL.modifyTicketDownloadTime_time_eventId(), new String[]{time, eventId});
                        sqLiteDatabase.setTransactionSuccessful();
                    } catch (Exception e) {
                        Log.e("DB", "save tickets exception: " + e.toString());
                        success = false;
                    } finally {
                        sqLiteDatabase.endTransaction();
                    }
                }
            }
            return success;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Builds a ticket summary and a guest list summary for one event. It runs three queries in
     * turn on a pool thread and posts both lists together. Each query has its own try block, so a
     * failed query is logged and the summary is built from whatever the other queries returned.
     * Once finalized it returns without calling the completion.
     */
    public void ticketSummaryForEventId(final String eventId, final Completion<TicketAndGuestSummary> completion) {
        if (this.finalized.get()) {
            return;
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                final List<TicketSummary> ticketSummaryArray = new ArrayList<>();
                final List<GuestListSummary> guestListSummaryArray = new ArrayList<>();

                SQLiteDatabase sqLiteDatabase = databaseHelper.getWritableDatabase();
                // The arguments are bound in the order event id, "sold", "scanned", and must match
                // the placeholder order of the SQL built by the scheme helper.
                Cursor cursor = sqLiteDatabase.rawQuery(DatabaseSchemeSQL.selectTicketSummaryTotalWithEventId_statusSold_statusScanned(), new String[]{eventId, "sold", "scanned"});

                try {
                    if (cursor.moveToFirst()) {
                        do {
                            TicketSummary.addTicketCursorToArray(cursor,ticketSummaryArray);
                        } while (cursor.moveToNext());
                    }

                } catch (Exception e){
                    Log.e("DB", "Error while trying to get ticket summary total");
                }finally {
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                }

                // This second pass is handed the same list the first pass filled, so the two reads
                // must stay in this order.
                cursor = sqLiteDatabase.rawQuery(DatabaseSchemeSQL.selectTicketSummaryWithEventIdAndStatus(), new String[]{eventId, "scanned"});

                try {
                    if (cursor.moveToFirst()) {
                        do {
                            TicketSummary.addTicketScannedValueCursorToArray(cursor, ticketSummaryArray);
                        } while (cursor.moveToNext());
                    }

                } catch (Exception e){
                    Log.e("DB", "Error while trying to get ticket summary total");
                }finally {
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                }

                // The total entry is added only after both ticket passes, so it is computed over
                // everything they put in the list.
                TicketSummary.addTotalSummaryToArray(ticketSummaryArray);

                /* fill guestListSummaryArray */
                cursor = sqLiteDatabase.rawQuery(DatabaseSchemeSQL.selectGuestListSummaryWithEventId(), new String[]{eventId});

                try {
                    if (cursor.moveToFirst()) {
                        do {
                            GuestListSummary.addGuestListResultSetToArray(cursor,guestListSummaryArray);
                        } while (cursor.moveToNext());
                    }

                } catch (Exception e){
                    Log.e("DB", "Error while trying to get ticket summary total");
                }finally {
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                }

                // As with the tickets, the aggregate guest list entry is appended after all rows
                // are read.
                GuestListSummary.addAllSummaryToArray(guestListSummaryArray);
                /* end fill guestListSummaryArray */

                final TicketAndGuestSummary summary =  new TicketAndGuestSummary(ticketSummaryArray, guestListSummaryArray);

                App.getInstance().runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        completion.run(summary);
                    }
                });
            }
        });
    }

    /**
     * Runs the same guest list query and aggregate step as ticketSummaryForEventId, without the
     * ticket part, and posts only the guest list summaries.
     */
    public void getGuestListsSummaryForEventId(final String eventId, final Completion<List<GuestListSummary>> completion){
        if (this.finalized.get()) {
            return;
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                final List<GuestListSummary> guestListSummaryArray = new ArrayList<>();

                 /* fill guestListSummaryArray */
                SQLiteDatabase sqLiteDatabase = databaseHelper.getWritableDatabase();

                Cursor cursor = sqLiteDatabase.rawQuery(DatabaseSchemeSQL.selectGuestListSummaryWithEventId(), new String[]{eventId});

                try {
                    if (cursor.moveToFirst()) {
                        do {
                            GuestListSummary.addGuestListResultSetToArray(cursor,guestListSummaryArray);
                        } while (cursor.moveToNext());
                    }

                } catch (Exception e){
                    Log.e("DB", "Error while trying to get ticket summary total");
                }finally {
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                }

                GuestListSummary.addAllSummaryToArray(guestListSummaryArray);
                /* end fill guestListSummaryArray */

                App.getInstance().runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        completion.run(guestListSummaryArray);
                    }
                });
            }
        });
    }

    /**
     * Builds the next ticket upload batch in three steps. First, rows left in progress from an
     * earlier batch go back to pending. Then up to numberOfTickets pending rows are marked in
     * progress. Finally, every in-progress row is read. changeTicketsSyncStatusToDone must run
     * after this batch is uploaded and before the next group is created; otherwise the reset step
     * would return the uploaded rows to pending and they would be sent again. The completion is
     * always posted, with FAILURE when either update step or the outer block throws.
     */
    public void createTicketsSyncGroupWithTicketCount(final int numberOfTickets, final Completion<TicketsSyncGroup> completion) {
        if (this.finalized.get()) {
            return;
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                final TicketsSyncGroup ticketsSyncGroup = new TicketsSyncGroup();
                boolean failure = false;

                try {

                    SQLiteDatabase sqLiteDatabase = databaseHelper.getWritableDatabase();

                    /* replace all tickets with syncStatus in progress to pending */
                    sqLiteDatabase.beginTransactionNonExclusive();
                    try {
                        // The status codes are bound as strings: the new value (pending) comes
                        // first, then the status being replaced (in progress).
                        sqLiteDatabase.execSQL(DatabaseSchemeSQL.replaceTicketSyncStatus_replaceWith_status(), new String[]{Integer.toString(DatabaseSchemeSQL.NUTSyncStatusPending), Integer.toString(DatabaseSchemeSQL.NUTSyncStatusInProgress)});
                        sqLiteDatabase.setTransactionSuccessful();
                    } catch (Exception e) {
                        ticketsSyncGroup.setStatus(TicketSyncGroupRetrievalStatus.FAILURE);
                        failure = true;
                    } finally {
                        sqLiteDatabase.endTransaction();
                    }



                    /* mark numberOfTickets tickets with sync status pending to in progress */
                    if (!failure) {
                        sqLiteDatabase.beginTransactionNonExclusive();
                        try {
                            // The limit is bound as the third string argument, so numberOfTickets
                            // caps how many pending rows move to in progress in this call.
                            sqLiteDatabase.execSQL(DatabaseSchemeSQL.markPendingTicketsForSync_statusInProgress_statusPending_limit(), new String[]{Integer.toString(DatabaseSchemeSQL.NUTSyncStatusInProgress), Integer.toString(DatabaseSchemeSQL.NUTSyncStatusPending), Integer.toString(numberOfTickets)});
                            sqLiteDatabase.setTransactionSuccessful();

                        } catch (Exception e) {
                            ticketsSyncGroup.setStatus(TicketSyncGroupRetrievalStatus.FAILURE);
                            failure = true;
                        } finally {
                            sqLiteDatabase.endTransaction();
                        }
                    }


                    if(!failure) {
                        /* get data for numberOfTickets tickets with sync status in progress */
                        sqLiteDatabase = databaseHelper.getWritableDatabase();
                        Cursor cursor = sqLiteDatabase.rawQuery(DatabaseSchemeSQL.selectTickets_syncStatus(), new String[]{Integer.toString(DatabaseSchemeSQL.NUTSyncStatusInProgress)});

                        try {
                            // SUCCESS is set only after at least one row was read. When nothing is
                            // in progress, the status stays as the TicketsSyncGroup constructor
                            // left it, with an empty ticket list.
                            if (cursor.moveToFirst()) {
                                do {
                                    TicketSync ticket = new TicketSync(cursor);
                                    ticketsSyncGroup.getTickets().add(ticket);
                                } while (cursor.moveToNext());

                                ticketsSyncGroup.setStatus(TicketSyncGroupRetrievalStatus.SUCCESS);
                            }
                        } catch (Exception e) {
                            Log.e("DB", "Error while trying to get ticket summary total");
                        } finally {
                            if (cursor != null && !cursor.isClosed()) {
                                cursor.close();
                            }
                        }
                        /* end get data for numberOfTickets tickets with sync status in progress */
                    }
                }catch (Exception e){
                    ticketsSyncGroup.setStatus(TicketSyncGroupRetrievalStatus.FAILURE);
                }

                App.getInstance().runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        completion.run(ticketsSyncGroup);
                    }
                });
            }
        });
    }

    /**
     * Marks every ticket now in progress as done, in one statement and one transaction, then posts
     * whether it committed. It is meant to follow the upload of the batch from
     * createTicketsSyncGroupWithTicketCount.
     */
    public void changeTicketsSyncStatusToDone(final Completion<Boolean> completion) {
        if (this.finalized.get()) {
            return;
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                boolean success = true;
                SQLiteDatabase sqLiteDatabase = databaseHelper.getWritableDatabase();

                sqLiteDatabase.beginTransactionNonExclusive();

                try {
                    // The arguments go in the order done, then in progress, which is the same
                    // replace-with/status order used when a group is created.
                    sqLiteDatabase.execSQL(DatabaseSchemeSQL.replaceTicketSyncStatus_replaceWith_status(), new String[]{Integer.toString(DatabaseSchemeSQL.NUTSyncStatusDone), Integer.toString(DatabaseSchemeSQL.NUTSyncStatusInProgress)});
                    sqLiteDatabase.setTransactionSuccessful();

                } catch (Exception e) {
                    Log.e("DB", "replaceEvents exception: " + e.toString());
                    success = false;
                } finally {
                    sqLiteDatabase.endTransaction();
                }

                final boolean finalSuccess = success;

                App.getInstance().runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        completion.run(finalSuccess);
                    }
                });

            }
        });
    }

    /**
     * Guest counterpart of changeTicketsSyncStatusToDone: every guest in progress becomes done in
     * one transaction, and the result is posted on the main thread.
     */
    public void changeGuestsSyncStatusToDoneWithCompletion(final Completion<Boolean> completion) {
        if (this.finalized.get()) {
            return;
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                boolean success = true;
                SQLiteDatabase sqLiteDatabase = databaseHelper.getWritableDatabase();

                sqLiteDatabase.beginTransactionNonExclusive();

                try {
                    sqLiteDatabase.execSQL(DatabaseSchemeSQL.replaceGuestSyncStatus_replaceWith_status(), new String[]{Integer.toString(DatabaseSchemeSQL.NUTSyncStatusDone), Integer.toString(DatabaseSchemeSQL.NUTSyncStatusInProgress)});
                    sqLiteDatabase.setTransactionSuccessful();

                } catch (Exception e) {
                    Log.e("DB", "replaceEvents exception: " + e.toString());
                    success = false;
                } finally {
                    sqLiteDatabase.endTransaction();
                }

                final boolean finalSuccess = success;

                App.getInstance().runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        completion.run(finalSuccess);
                    }
                });

            }
        });
    }

    /**
     * Guest counterpart of createTicketsSyncGroupWithTicketCount, with the same reset, mark and
     * read steps and the same call order with changeGuestsSyncStatusToDoneWithCompletion. Failures
     * set FAILED, and SUCCEEDED is set only when at least one guest row was read.
     */
    public void createGuestsSyncGroupWithGuestCount(final int numberOfGuests, final Completion<GuestsSyncGroup> completion) {
        if (this.finalized.get()) {
            return;
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                final GuestsSyncGroup guestsSyncGroup = new GuestsSyncGroup();
                boolean failure = false;

                try {

                    SQLiteDatabase sqLiteDatabase = databaseHelper.getWritableDatabase();

                    /* replace all guests with syncStatus in progress to pending */
                    sqLiteDatabase.beginTransactionNonExclusive();
                    try {
                        sqLiteDatabase.execSQL(DatabaseSchemeSQL.replaceGuestSyncStatus_replaceWith_status(), new String[]{Integer.toString(DatabaseSchemeSQL.NUTSyncStatusPending), Integer.toString(DatabaseSchemeSQL.NUTSyncStatusInProgress)});
                        sqLiteDatabase.setTransactionSuccessful();
                    } catch (Exception e) {
                        guestsSyncGroup.setStatus(GuestsSyncGroupRetrievalStatus.FAILED);
                        failure = true;
                    } finally {
                        sqLiteDatabase.endTransaction();
                    }


                    /* mark numberOfGuests guests with sync status pending to in progress */
                    if (!failure) {
                        sqLiteDatabase.beginTransactionNonExclusive();
                        try {
                            // The arguments are bound as the in-progress code, the pending code,
                            // then numberOfGuests as the limit.
                            sqLiteDatabase.execSQL(DatabaseSchemeSQL.markPendingGuestsForSync_statusInProgress_statusPending_limit(), new String[]{Integer.toString(DatabaseSchemeSQL.NUTSyncStatusInProgress), Integer.toString(DatabaseSchemeSQL.NUTSyncStatusPending), Integer.toString(numberOfGuests)});
                            sqLiteDatabase.setTransactionSuccessful();

                        } catch (Exception e) {
                            guestsSyncGroup.setStatus(GuestsSyncGroupRetrievalStatus.FAILED);
                            failure = true;
                        } finally {
                            sqLiteDatabase.endTransaction();
                        }
                    }


                    if(!failure) {
                        /* get data for numberOfGuests guests with sync status in progress */
                        sqLiteDatabase = databaseHelper.getWritableDatabase();
                        Cursor cursor = sqLiteDatabase.rawQuery(DatabaseSchemeSQL.selectGuests_syncStatus(), new String[]{Integer.toString(DatabaseSchemeSQL.NUTSyncStatusInProgress)});

                        try {
                            if (cursor.moveToFirst()) {
                                do {
                                    GuestSync guest = new GuestSync(cursor);
                                    guestsSyncGroup.guests.add(guest);
                                } while (cursor.moveToNext());

                                // With no in-progress guests, the status is left as the
                                // GuestsSyncGroup constructor set it.
                                guestsSyncGroup.setStatus(GuestsSyncGroupRetrievalStatus.SUCCEEDED);
                            }
                        } catch (Exception e) {
                            Log.e("DB", "Error while trying to get guest summary total");
                        } finally {
                            if (cursor != null && !cursor.isClosed()) {
                                cursor.close();
                            }
                        }
                        /* end get data for numberOfGuests guests with sync status in progress */
                    }
                }catch (Exception e){
                    guestsSyncGroup.setStatus(GuestsSyncGroupRetrievalStatus.FAILED);
                }

                App.getInstance().runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        completion.run(guestsSyncGroup);
                    }
                });
            }
        });
    }

    /**
     * Writes the guest data in three transactions, in this order: replace the guest lists of the
     * synced events, upsert guests, then upsert the event sync records. Each stage runs only if
     * the previous one succeeded. A later failure does not undo stages that already committed. A
     * null response or content returns false before any write, as does a finalized object.
     */
    public boolean saveGuestData(GuestDataResponse  guestDataResponse) {
        if (this.finalized.get()) {
            return false;
        }

        if(guestDataResponse == null || guestDataResponse.getContent() == null){
            return false;
        }

        boolean success = true;
        List<GuestList> guestLists = null;

        // Collects the synced event ids before any write. They become the set of events whose
        // guest lists are deleted below; with no eventsSync, the list is empty and the placeholder
        // list is "()".
        List<String> guestListsSyncedIds = new ArrayList<>();
        if(guestDataResponse.getEventsSync() != null) {
            for (int i = 0; i < guestDataResponse.getEventsSync().size(); i++) {
                EventSync eventSync = guestDataResponse.getEventsSync().get(i);
                guestListsSyncedIds.add(eventSync.getEventId());
            }
        }

        guestLists = guestDataResponse.getContent().getGuestLists();
        SQLiteDatabase sqLiteDatabase = this.databaseHelper.getWritableDatabase();

        // A null guest list collection skips the whole first stage, including the delete, and
        // success stays true.
        if(guestLists != null) {

            sqLiteDatabase.beginTransactionNonExclusive();

            try {

                /* Delete guest lists of the synced events */


                String listIdsSQLInList = "(";
                // Builds the same "(?, ?, ...)" placeholder list as replaceEvents, one "?" per
                // synced event id. String.format places it into the delete template.
                for (int i = 0; i < guestListsSyncedIds.size(); i++) {
                    listIdsSQLInList = listIdsSQLInList + "?";
                    if (i < guestListsSyncedIds.size() - 1) {
                        listIdsSQLInList = listIdsSQLInList + ", ";
                    }
                }
                listIdsSQLInList = listIdsSQLInList + ")";

                String sqlStr = String.format(DatabaseSchemeSQL.removeGuestListsWithEventIdInSet(), listIdsSQLInList);

                try {
                    sqLiteDatabase.execSQL(sqlStr, guestListsSyncedIds.toArray());
                } catch (Exception e) {
                    e.printStackTrace();
                    success = false;
                }
                /* end delete lines */

                /* start insert/ignore lines */
                if (success) {
                    // Stops at the first guest list that reports failure. The transaction is then
                    // left unmarked, so the delete above rolls back too.
                    for (GuestList guestList : guestLists) {
                        success = guestList.insertOrIgnoreWithDatabase(sqLiteDatabase);
                        if (!success) {
                            break;
                        }
                    }
                }
                /* end insert/ignore lines */

                if(success){
                    sqLiteDatabase.setTransactionSuccessful();
                }
            } catch (Exception e) {
                Log.e("DB", "replaceEvents exception: " + e.toString());
                e.printStackTrace();
                success = false;
            } finally {
                sqLiteDatabase.endTransaction();
            }
        }
        // A failed first stage returns before guests or sync records are touched.
        if(!success){
            return false;
        }

        List<Guest> guests = guestDataResponse.getContent().getGuests();

        // A null guest collection skips this stage and leaves success as it was.
        if(guests != null) {
            sqLiteDatabase.beginTransactionNonExclusive();

            try {
                for (Guest guest : guests) {
                    boolean insertSuccess = guest.upsertWithDatabase(sqLiteDatabase);
                    if (!insertSuccess) {
                        success = false;
                        break;
                    }
                }

                if (success) {
                    sqLiteDatabase.setTransactionSuccessful();
                }
            } catch (Exception e) {
                Log.e("DB", "replaceEvents exception: " + e.toString());
                e.printStackTrace();
                success = false;
            } finally {
                sqLiteDatabase.endTransaction();
            }
        }

        if(!success){
            return false;
        }

        // Sync records are written last, so they are stored only when the guest lists and guests
        // before them were saved.
        List<EventSync> eventsSync = guestDataResponse.getEventsSync();

        if(eventsSync != null) {
            sqLiteDatabase.beginTransactionNonExclusive();

            try {
                for (EventSync eventSync : eventsSync) {
                    boolean insertSuccess = eventSync.upsertWithDatabase(sqLiteDatabase);
                    if (!insertSuccess) {
                        success = false;
                        break;
                    }
                }

                if (success) {
                    sqLiteDatabase.setTransactionSuccessful();
                }
            } catch (Exception e) {
                Log.e("DB", "replaceEvents exception: " + e.toString());
                e.printStackTrace();
                success = false;
            } finally {
                sqLiteDatabase.endTransaction();
            }
        }

        return success;
    }

    /**
     * Writes one guest's attended state on a pool thread and posts whether the transaction
     * committed. Once finalized it returns without calling the completion.
     */
    public void saveGuestAttended(final Guest guest, final Completion<Boolean> completion){

        if (this.finalized.get()) {
            return;
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                boolean success = true;
                SQLiteDatabase sqLiteDatabase = databaseHelper.getWritableDatabase();

                sqLiteDatabase.beginTransactionNonExclusive();

                try {
                    // Five arguments are bound in order: attended, attendedModification, the
                    // literal -1, id, and attendedModification again. They must match the
                    // placeholder order in guestUpdateAttended.
                    sqLiteDatabase.execSQL(DatabaseSchemeSQL.guestUpdateAttended(), new String[]{Integer.toString(guest.attended), guest.attendedModification, Integer.toString(-1),guest.id, guest.attendedModification});
                    sqLiteDatabase.setTransactionSuccessful();

                } catch (Exception e) {
                    Log.e("DB", "replaceEvents exception: " + e.toString());
                    success = false;
                } finally {
                    sqLiteDatabase.endTransaction();
                }

                final boolean finalSuccess = success;

                App.getInstance().runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        completion.run(finalSuccess);
                    }
                });

            }
        });
    }

    /**
     * Looks up a guest list's name on a pool thread and always posts a string once started. It
     * posts an empty string when no row matches, and the value read so far when reading fails.
     */
    public void getGuestListNameWithId(final String guestListId, final Completion<String> completion){
        if (this.finalized.get()) {
            return;
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase sqLiteDatabase = databaseHelper.getWritableDatabase();
                Cursor cursor = sqLiteDatabase.rawQuery(DatabaseSchemeSQL.selectGuestListNameWithId(), new String[]{guestListId});

                String name = "";

                /* read guest list name from cursor */
                try {
                    // With several matching rows, the loop keeps overwriting name, so the last
                    // row's value is the one posted.
                    if (cursor.moveToFirst()) {
                        do {
                            name = cursor.getString(cursor.getColumnIndex("name"));

                        } while (cursor.moveToNext());
                    }

                } catch (Exception e) {
                    // A read error is only logged. name keeps its last value, which is "" if
                    // nothing had been read yet.
                    Log.e("DB", "Error while getGuestListName");
                } finally {
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                }

                /* end read guest list name from cursor */

                final String guestListName = name;

                App.getInstance().runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        completion.run(guestListName);
                    }
                });
            }
        });
    }


    public DataCaptureManager getDataCaptureManager(){
        return this.dataCaptureManager;
    }

    public void close(){

    }
}
