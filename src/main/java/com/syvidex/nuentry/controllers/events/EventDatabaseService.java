/*
 * Runs the local SQLite reads and writes behind ticket scanning and guest lookup, with each public
 * method handing its work to the shared executor and reporting back through a Completion. Every
 * task opens the writable database from the company database helper and runs raw queries, built by
 * DatabaseSchemeSQL or inline. It closes each cursor in a finally block and fills a result object
 * whose status reflects failures. The two admission methods capture time and signed-in user on the
 * caller's thread, update ticket rows inside a transaction, then post the result to the main
 * thread and request a ticket upload. Ticket lookup calls its completion on the executor thread,
 * while the other read methods post theirs to the main thread.
 */
package com.syvidex.nuentry.controllers.events;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.syvidex.nuentry.App;
import com.syvidex.nuentry.NUTEvent;
import com.syvidex.nuentry.TimeHelper;
import com.syvidex.nuentry.controllers.company.CompanyDatabase;
import com.syvidex.nuentry.controllers.database.scheme.sql.DatabaseSchemeSQL;
import com.syvidex.nuentry.controllers.events.guests.GuestsCollection;
import com.syvidex.nuentry.controllers.events.guests.detail.GuestAndGuestList;
import com.syvidex.nuentry.controllers.network.api.guest.Guest;
import com.syvidex.nuentry.controllers.network.api.ticket.Ticket;
import com.syvidex.nuentry.helpers.Completion;
import com.syvidex.nuentry.models.attendance.AttendanceTicket;
import com.syvidex.nuentry.models.attendance.AttendanceTicketList;
import com.syvidex.nuentry.models.attendance.TicketLocalRetrievalStatus;
import com.syvidex.nuentry.models.tickets.admission.TicketAdmissionResult;
import com.syvidex.nuentry.models.tickets.admission.TicketAdmissionStatus;
import com.syvidex.nuentry.models.tickets.data.TicketLocalData;
import com.syvidex.nuentry.models.tickets.data.TicketLocalRetrieval;
import com.syvidex.nuentry.nfcentry.NfcTicketForDatabase;
import com.syvidex.nuentry.printer.TicketPrintableData;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * Holds no database state of its own; every call reads the event id through eventManager and
 * queues its work on the one shared executor.
 */
public class EventDatabaseService
{
    /**
     * Source of the event id used to scope queries, read afresh on each getEventId call rather
     * than cached.
     */
    private final EventManager eventManager;
    private final CompanyDatabase database;
    /**
     * Runs all database work off the caller's thread; whether tasks run one at a time depends on
     * how this executor was built.
     */
    private final ExecutorService executor;

    /**
     * Stores the three collaborators as given; none is checked for null here, so a null one fails
     * on first use.
     */
    public EventDatabaseService(
        EventManager eventManager,
        CompanyDatabase database,
        ExecutorService executor) {
            this.eventManager = eventManager;
            this.database = database;
            this.executor = executor;
    }

    /**
     * Returns the event id held by eventManager at the moment of the call, so a value read inside
     * a queued task can differ from one read when the task was queued.
     */
    private String getEventId() {
        return eventManager.getIdentifier();
    }

    /**
     * Looks up one ticket by barcode, or by NFC id when barcode is null, and fills a
     * TicketLocalData with the ticket plus two counts for its order. If both ids are null no query
     * runs and the result comes back with status FAIL and no ticket.
     */
    public void getTicketLocalDataWithBarcodeOrNfcId(
        final String barcode,
        final String nfcId,
        final String eventId,
        final Completion<TicketLocalData> completion
    ) {
        // Parameters are final so this anonymous Runnable can capture them; everything inside runs
        // on the executor.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final SQLiteDatabase db =
                    database.getDatabaseHelper().getWritableDatabase();

                final TicketLocalData ticketLocalData = new TicketLocalData();
                // Starts as FAIL so every path that never reaches a matching row reports failure.
                ticketLocalData.setRetrievalStatus(TicketLocalRetrieval.FAIL);

                Cursor cursor = null;

                // Barcode wins when both are given; the NFC id is tried only when barcode is null,
                // not when the barcode lookup finds nothing.
                if (barcode != null)
                    cursor = db
                            .rawQuery(
                                    DatabaseSchemeSQL.selectTicketWithBarcodeAndEventId(),
                                    new String[] { barcode, eventId });

                else if (nfcId != null)
                    cursor = db
                        .rawQuery(
                            DatabaseSchemeSQL.selectTicketWithNfcIdAndEventId(),
                            new String[] { nfcId, eventId });

                if (cursor != null)
                {
                    try
                    {
                        if (cursor.moveToFirst())
                        {
                            // SUCCESS is set as soon as a row exists, before the event check
                            // below, so a row from another event yields SUCCESS with a null
                            // ticket.
                            ticketLocalData.setRetrievalStatus(TicketLocalRetrieval.SUCCESS);

                            final String ticketEventId =
                                cursor.getString(cursor.getColumnIndex("eventId"));

                            // Compares against the event manager's current id, not the eventId
                            // argument used in the query; when the two differ the ticket is left
                            // unset.
                            if (ticketEventId.equals(getEventId()))
                            {
                                Ticket ticket = Ticket.createWithDatabaseCursor(cursor);
                                ticketLocalData.setTicket(ticket);
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        Log.e("DB", "Error while trying to get ticket from database");
                        e.printStackTrace();
                        // Any exception while reading the row resets the status to FAIL, though a
                        // ticket already set stays in the result.
                        ticketLocalData.setRetrievalStatus(TicketLocalRetrieval.FAIL);
                    }
                    finally
                    {
                        if (cursor != null && !cursor.isClosed()) {
                            cursor.close();
                        }
                    }
                }

                // Both count blocks run only when a ticket was found for the current event and it
                // carries a transaction id; otherwise the counts keep whatever values
                // TicketLocalData starts with.
                if (ticketLocalData.getTicket() != null)
                {
                    String transactionId = ticketLocalData.getTicket().getConstant().getTransactionId();

                    if (transactionId != null)
                    {
                        // Count all sold and scanned tickets in the order
                        cursor = db.rawQuery(DatabaseSchemeSQL.countTicketsWithTransactionIdForEvent_statusSold_statusScanned(),
                                new String[]{
                                    transactionId,
                                    getEventId(),
                                    "sold",
                                    "scanned",
                                });

                        try
                        {
                            if (cursor.moveToFirst()) {
                                // The query's count column is read as cnt. Example: an order with
                                // two sold tickets and one scanned ticket stores 3 here.
                                ticketLocalData.setTicketsInOrderCount(cursor.getInt(cursor.getColumnIndex("cnt")));
                            }
                        }
                        catch (Exception e)
                        {
                            Log.e("DB", "Error while trying to get ticket from database");
                            // A failed count marks the whole result FAIL even though the ticket
                            // itself was read.
                            ticketLocalData.setRetrievalStatus(TicketLocalRetrieval.FAIL);
                        }
                        finally
                        {
                            if (cursor != null && !cursor.isClosed()) {
                                cursor.close();
                            }
                        }
                    }
                }
                // Repeats the ticket and transaction id checks above, so this count is skipped in
                // exactly the same cases.
                if (ticketLocalData.getTicket() != null)
                {
                    String transactionId =
                        ticketLocalData.getTicket()
                            .getConstant()
                            .getTransactionId();

                    if (transactionId != null)
                    {
                        // Count already scanned tickets in the order
                        cursor = db.rawQuery(
                                DatabaseSchemeSQL.countTicketsWithTransactionIdForEventWhereStatus(),
                                new String[] {
                                    transactionId,
                                    getEventId(),
                                    "scanned",
                                });

                        try
                        {
                            if (cursor.moveToFirst()) {
                                // Example: with two sold and one scanned ticket in the order, this
                                // stores 1 while the previous count stored 3.
                                ticketLocalData.setTicketsInOrderScanned(cursor.getInt(cursor.getColumnIndex("cnt")));
                            }
                        }
                        catch (Exception e)
                        {
                            Log.e("DB", "Error while trying to get ticket from database");
                            e.printStackTrace();
                            ticketLocalData.setRetrievalStatus(TicketLocalRetrieval.FAIL);
                        }
                        finally
                        {
                            if (cursor != null && !cursor.isClosed()) {
                                cursor.close();
                            }
                        }
                    }
                }
                // Called directly on the executor thread, so the callback cannot assume it runs on
                // the main thread.
                completion.run(ticketLocalData);
            }
        });
    }

    /**
     * Marks the current event's ticket with the given barcode as scanned, stamped with the current
     * time and the signed-in user. The optional NFC ticket row is inserted first, inside the same
     * transaction, so both changes are committed or rolled back together.
     */
    public void admitTicketWithBarcode(final String barcode, final NfcTicketForDatabase ticket,
                                       final Completion<TicketAdmissionResult> completion)
    {
        // Time, user and event are captured on the calling thread at request time, not when the
        // executor gets to the work.
        final String scannedOn = TimeHelper.dateToString(new Date());
        // currentlySignedInUser() is called on the caller's thread, so if it returned null,
        // getName would throw here before any task is queued.
        final String scannedBy = App.mainManager.getUserManager().currentlySignedInUser().getName();
        final String scannedById = App.mainManager.getUserManager().currentlySignedInUser().getId();
        final String eventId = getEventId();

        executor.execute(new Runnable() {
            @Override
            public void run() {
                final SQLiteDatabase db =
                    database.getDatabaseHelper().getWritableDatabase();

                // beginTransactionNonExclusive opens an IMMEDIATE-mode transaction rather than an
                // exclusive one; nothing commits unless setTransactionSuccessful is reached.
                db.beginTransactionNonExclusive();
                TicketAdmissionStatus admissionStatus = TicketAdmissionStatus.SUCCESS;

                try
                {
                    if (ticket != null)
                        ticket.insertOrIgnoreWithDatabase(db);

                    // Bind order must match the SQL placeholders as the method name lists them:
                    // status, scan time, user name, user id, sync status, barcode, event id. The
                    // sync status written is -1, the same value the order admission writes.
                    db.execSQL(
                        DatabaseSchemeSQL.admitTicket_status_scannedOn_scannedBy_scannedById_syncStatus_barcode_eventId(),
                        new String[] {
                            "scanned",
                            scannedOn,
                            scannedBy,
                            scannedById,
                            String.valueOf(-1),
                            barcode,
                            eventId
                        });

                    // Skipped when the NFC insert or the update throws, so endTransaction then
                    // rolls both back.
                    db.setTransactionSuccessful();
                }
                catch (Exception e) {
                    Log.e("DB", "admit ticket exception: " + e.toString());
                    e.printStackTrace();

                    // Only exceptions produce FAILURE; execSQL reports no row count, so a
                    // statement that changes no row, such as one for an unknown barcode, still
                    // ends as SUCCESS.
                    admissionStatus = TicketAdmissionStatus.FAILURE;
                }
                finally {
                    db.endTransaction();
                }

                final TicketAdmissionResult result = new TicketAdmissionResult(admissionStatus);

                // Posted to the main thread; the completion runs first and the upload request
                // follows it.
                App.getInstance().runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        completion.run(result);

                        // Request ticket upload
                        requestTicketUpload(result);
                    }
                });
            }
        });
    }

    /**
     * The result is not consulted, so every admission attempt, failed or not, forces a ticket
     * upload through the company manager.
     */
    private void requestTicketUpload(TicketAdmissionResult result) {
        // TODO: perhaps check if result is failure?
        App.mainManager.getCompanyManager().forceTicketsUpload();
    }


    /**
     * Admits every sold ticket of one order for the current event. It reads those tickets to build
     * printable data, then changes them all to scanned in one statement, both inside one
     * transaction. Tickets already scanned are neither printed nor touched.
     */
    public void admitOrderWithTransactionId(final String transactionId,
                                         final Completion<TicketAdmissionResult> completion)
    {
        // Transaction ID is associated with many tickets to admit

        String eventId = getEventId();
        // eventId above is effectively final, so the Runnable can capture it; time and user are
        // read here on the caller's thread, as in single-ticket admission.
        final String scannedOn = TimeHelper.dateToString(new Date());
        final String scannedBy = App.mainManager.getUserManager().currentlySignedInUser().getName();
        final String scannedById = App.mainManager.getUserManager().currentlySignedInUser().getId();


        executor.execute(new Runnable() {
            @Override
            public void run() {
                final SQLiteDatabase db =
                    database.getDatabaseHelper().getWritableDatabase();

                db.beginTransactionNonExclusive();
                TicketAdmissionStatus admissionStatus = TicketAdmissionStatus.SUCCESS;

                List<TicketPrintableData> ticketsPrintableData =
                    new ArrayList<TicketPrintableData>();

                try
                {
                    // Reading must come before the update below: once the rows are set to scanned
                    // they no longer match the sold filter and the print list would be empty.
                    Cursor cursor = db.rawQuery(
                        DatabaseSchemeSQL.selectTickets_eventId_transactionId_statusSold(),
                        new String[] { eventId, transactionId, "sold" });

                    // The event used for printing comes from the company manager's current event
                    // manager, not from this service's eventManager field.
                    final NUTEvent event =
                        App.mainManager
                            .getCompanyManager()
                            .getCurrentEventManager()
                            .getEventTimestamped()
                            .getEvent();


                    // Read once before the loop, so every printable ticket in the order uses the
                    // same setting.
                    final boolean showCustomerIdEnabled =
                            App.getPreferences().getShowCustomerIdEnabled();

                    try
                    {
                        if (cursor.moveToFirst())
                        {
                            do
                            {
                                Ticket ticket = Ticket.createWithDatabaseCursor(cursor);

                                final TicketPrintableData printableData =
                                    new TicketPrintableData(
                                        ticket,
                                        event,
                                        showCustomerIdEnabled);

                                ticketsPrintableData.add(printableData);
                            }
                            while (cursor.moveToNext());
                        }
                    }
                    catch (Exception e) {
                        // Read errors are logged and swallowed here, so the update below still
                        // runs and the result can be SUCCESS with fewer printable tickets than
                        // were admitted.
                        Log.e("DB", "Error while trying to get ticket summary total");
                    }
                    finally {
                        if (cursor != null && !cursor.isClosed())
                            cursor.close();
                    }


                    // Same bind order as the single-ticket admission, with the transaction id and
                    // the sold status added so only this order's still-sold tickets change.
                    db.execSQL(
                        DatabaseSchemeSQL.admitOrder_status_scannedOn_scannedBy_scannedById_syncStatus_eventId_transactionId_statusSold(),
                        new String[] {
                            "scanned",
                            scannedOn,
                            scannedBy,
                            scannedById,
                            String.valueOf(-1),
                            eventId,
                            transactionId,
                            "sold",
                        });

                    db.setTransactionSuccessful();
                }
                catch (Exception e) {
                    Log.e("DB", "admit ticket exception: " + e.toString());
                    e.printStackTrace();

                    admissionStatus = TicketAdmissionStatus.FAILURE;
                }
                finally {
                    db.endTransaction();
                }
                final TicketAdmissionResult result = new TicketAdmissionResult(admissionStatus);
                // The print list is attached even when the status is FAILURE, so tickets that were
                // read but then rolled back can still appear in it.
                result.setTicketsPrintableData(ticketsPrintableData);

                App.getInstance().runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        completion.run(result);

                        // Request ticket upload
                        requestTicketUpload(result);
                    }
                });
            }
        });
    }

    /**
     * Pages through attendance tickets of the current event, optionally filtered by customer name,
     * and posts the list to the main thread.
     */
    public void getTicketsWithCustomerName(final String name,
                                           // name can be null when getting all tickets for event
                                           final int limitInteger,
                                           final Completion<AttendanceTicketList> completion)
    {
        final String eventId = getEventId();

        executor.execute(new Runnable() {
            @Override
            public void run() {
                final SQLiteDatabase db =
                    database.getDatabaseHelper().getWritableDatabase();

                final AttendanceTicketList data = new AttendanceTicketList();

                // For paging, we are asking for 1 more than the real limit. Instead,
                // we set the "more results" flag and from results, remove the last one.
                final int limit = limitInteger + 1;

                Cursor cursor;

                if (name == null)
                    cursor =
                        db.rawQuery(
                                DatabaseSchemeSQL.selectTickets_eventId_limit(),
                                new String[] { eventId, Integer.toString(limit) });
                else
                {
                    // Plain concatenation leaves two percent signs on each side; in a LIKE pattern
                    // consecutive percent signs match the same as one, so name Ann gives a
                    // contains search %%Ann%%.
                    final String customerNameSearch = "%%" + name + "%%";

                    cursor =
                        db.rawQuery(
                            DatabaseSchemeSQL.selectTickets_eventId_customerName_limit(),
                            new String[] { eventId, customerNameSearch, Integer.toString(limit) });
                }

                try
                {
                    if (cursor.moveToFirst())
                    {
                        // SUCCESS and a fresh list are set only when at least one row comes back.
                        data.setRetrievalStatus(TicketLocalRetrievalStatus.SUCCESS);
                        data.tickets = new ArrayList<AttendanceTicket>();

                        do
                        {
                            final AttendanceTicket ticket =
                                AttendanceTicket.createWithDatabaseCursor(cursor);

                            data.tickets.add(ticket);
                        }
                        while (cursor.moveToNext());

                        // Example: limitInteger 20 asks for 21 rows; if 21 return, more exist and
                        // the 21st is dropped, leaving 20; if 15 return, the flag is false.
                        if (data.tickets.size() == limit)
                        {
                            data.setMoreResultsAvailable(true);

                            // Remove element over limit :)
                            data.tickets.remove(data.tickets.size() - 1);
                        }
                        else
                        {
                            data.setMoreResultsAvailable(false);
                        }
                    }
                    else {
                        // An empty page is reported as FAIL, not as SUCCESS with no tickets, and
                        // tickets keeps the list's initial value.
                        data.setRetrievalStatus(TicketLocalRetrievalStatus.FAIL);
                    }
                }
                catch (Exception e)
                {
                    Log.e("DB", "Error while trying to get attendance tickets from database");
                    e.printStackTrace();
                    // A failure mid-read sets FAIL but keeps any tickets already added.
                    data.setRetrievalStatus(TicketLocalRetrievalStatus.FAIL);
                }
                finally
                {
                    if (cursor != null && !cursor.isClosed())
                        cursor.close();
                }

                App.getInstance().runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        completion.run(data);
                    }
                });
            }
        });
    }

    /**
     * Pages through guests of an event, or of one guest list when guestListId is given, sorted by
     * surname then name, with an optional contains search on the full name.
     */
    public void getGuestsWithEventId(final String eventId,
                                     final String guestListId,
                                     final String query, // can be null
                                     final int limitInteger,
                                     final Completion<GuestsCollection> completion)
    {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final SQLiteDatabase db =
                    database.getDatabaseHelper().getWritableDatabase();

                final GuestsCollection data = new GuestsCollection();

                // Only the column name is spliced into the SQL text, and it is one of two fixed
                // literals; the id, search pattern and limit are bound as arguments.
                String idColumnName = "eventId";
                String idColumnValue = eventId;

                // A guest list id replaces the event filter entirely; eventId is then not used in
                // the query.
                if (guestListId != null) {
                    // Search by Guest List instead
                    idColumnName = "guestListId";
                    idColumnValue = guestListId;
                }

                // For paging, we are asking for 1 more than the real limit. Instead,
                // we set the "more results" flag and from results, remove the last one.
                final int limit = limitInteger + 1;

                Cursor cursor;

                if (query == null)
                {
                    // No search query?

                    String sqlQuery = String.format(
                        "select * from guest where %s = ? order by surname, name limit ?",
                        idColumnName);

                    cursor =
                        db.rawQuery(sqlQuery, new String[] { idColumnValue, Integer.toString(limit) });
                }
                else
                {
                    // In String.format a doubled percent sign yields one, so query Smi becomes
                    // %Smi%.
                    String querySearch = String.format("%%%s%%", query);

                    // Matches against name, a space and surname joined, so a search such as Ann
                    // Lee can span both fields.
                    String sqlQuery = String.format(
                        "select * from guest where (%s = ? and (name || ' ' || surname like ?)) order by surname, name limit ?",
                        idColumnName);

                    cursor = db.rawQuery(sqlQuery, new String[] { idColumnValue, querySearch, Integer.toString(limit) });
                }

                try
                {
                    // The list is created before reading, so the completion gets an empty list,
                    // not null, when nothing matches or the first cursor move fails.
                    data.guests = new ArrayList<Guest>();

                    if (cursor.moveToFirst())
                    {
                        do
                        {
                            final Guest guest = Guest.createWithDatabaseResultSet(cursor);
                            data.guests.add(guest);
                        }
                        while (cursor.moveToNext());

                        // Same one-extra-row paging as the ticket search: with limit 10, an
                        // eleventh row sets the flag and is removed.
                        if (data.guests.size() == limit)
                        {
                            data.moreResultsAvailable = true;
                            data.guests.remove(data.guests.size() - 1);
                        }
                        else
                        {
                            data.moreResultsAvailable = false;
                        }
                    }
                }
                catch (Exception e)
                {
                    // Errors are only logged and no status is set, so the result looks like a
                    // short or empty page.
                    Log.e("DB", "Error while getGuestsWithEventId");
                    e.printStackTrace();
                }
                finally
                {
                    if (cursor != null && !cursor.isClosed())
                        cursor.close();
                }


                App.getInstance().runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        completion.run(data);
                    }
                });
            }
        });
    }

    /**
     * Loads one guest by id together with the name of its guest list and posts both to the main
     * thread; when no guest matches, neither field is assigned.
     */
    public void getGuestWithId(final String guestId, final Completion<GuestAndGuestList> completion)
    {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final SQLiteDatabase db =
                    database.getDatabaseHelper().getWritableDatabase();

                final GuestAndGuestList data = new GuestAndGuestList();

                Cursor cursor = db.rawQuery(
                    DatabaseSchemeSQL.selectGuestWithId(),
                    new String[] { guestId });

                try
                {
                    if (cursor.moveToFirst())
                    {
                        final Guest guest = Guest.createWithDatabaseResultSet(cursor);

                        data.guest = guest;
                        // The guest query is expected to return a guestListName column; its value
                        // may be replaced by the lookup below.
                        data.guestListName =
                            cursor.getString(cursor.getColumnIndex("guestListName"));
                    }
                }
                catch (Exception e)
                {
                    Log.e("DB", "Error while getGuestsWithEventId");
                    e.printStackTrace();
                }
                finally
                {
                    if (cursor != null && !cursor.isClosed())
                        cursor.close();
                }

                // Runs only when a guest was read and it names a list; the list table's name then
                // overrides the value from the guest row, and if nothing is found the earlier
                // value stays.
                if (data.guest != null && data.guest.guestListId != null)
                {
                    final String guestListId = data.guest.guestListId;

                    cursor = db
                            .rawQuery(
                                    DatabaseSchemeSQL.selectGuestListNameWithId(),
                                    new String[] { guestListId });

                    try
                    {
                        if (cursor.moveToFirst())
                        {
                            data.guestListName =
                                    cursor.getString(cursor.getColumnIndex("name"));
                        }
                    }
                    catch (Exception e)
                    {
                        Log.e("DB", "Error while getGuestsWithEventId");
                        e.printStackTrace();
                    }
                    finally
                    {
                        if (cursor != null && !cursor.isClosed())
                            cursor.close();
                    }
                }

                // Posted after both lookups whether or not they logged errors, so the callback can
                // receive a partly filled result.
                App.getInstance().runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        completion.run(data);
                    }
                });
            }
        });
    }
}
