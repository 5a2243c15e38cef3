/*
 * Builds the SQL text for a local SQLite store of tickets, events, guest lists, guests and
 * data-capture questions, and holds the column names and status values used with it. Each method
 * returns a fixed or concatenated statement, and bound values are left as ? placeholders. Rows
 * move through sync states in the syncStatus column: pending rows are claimed in batches as in
 * progress, then moved on as a group. The insert-or-ignore statements pair with update statements
 * guarded by changes()=0, which together act as an upsert.
 */
package com.syvidex.nuentry.controllers.database.scheme.sql;

public class DatabaseSchemeSQL {
    //*************************** String literals **************************************************
    public static final String DBTicketId = "id";
    public static final String DBTicketScannedOn = "scannedOn";
    public static final String DBTicketScannedBy = "scannedBy";
    public static final String DBTicketScannedById = "scannedById";
    /**
     * Ticket status values; "sold" matches the DEFAULT of the ticket table's status column.
     */
    public static final String DBTicketStatusScanned = "scanned";
    public static final String DBTicketStatusSold = "sold";
    public static final String DBTicketBarcode = "barcode";
    public static final String NUTId = "id";
    public static final String NUTIdentifier = "identifier";
    public static final String NUTDescription = "description";
    public static final String NUTDesc = "desc";
    public static final String DBDob = "dob";
    public static final String DBTicketCustomerName = "customerName";
    public static final String DBDataCaptureId="id";
    public static final String DBDataCaptureQuestion="question";
    public static final String DBTicketType = "type";
    public static final String DBTicketTypeId = "typeId";
    public static final String DBTicketCustomerId = "customerId";
    public static final String DBTicketStatus = "status";
    public static final String DBTicketTransactionId = "transactionId";
    public static final String DBTicketPassport = "passport";
    public static final String DBTicketNationalId = "nationalId";
    public static final String DBTicketEventId = "eventId";
    public static final String DBTicketValidFrom = "validFrom";
    public static final String DBTicketValidTo = "validTo";
    public static final String DBTicketPrice = "price";
    public static final String DBTicketDataCaptureAnswers = "dataCaptureAnswers";
    public static final String DBTicketNfcId = "nfcId";
    public static final String SQLEventJsonColumn = "json";
    public static final String SQLEventGuestListSync = "guestListSync";
    public static final String SQLEventTicketDownloadTime = "ticketDownloadTime";
    /**
     * Alias given to count(*) in the per-type summary and per-order count queries.
     */
    public static final String DBCount = "cnt";
    /**
     * Sync states: -1 pending, 1 in progress, 0 done. These fields are not final, so a change at
     * runtime also changes the DEFAULT written into the create statements built afterwards.
     */
    public static int NUTSyncStatusPending = -1;
    public static int NUTSyncStatusInProgress = 1;
    public static int NUTSyncStatusDone = 0;


    //****************************** Complete SQL ***************************************************

    public static String createTableTicketSQL (){
        // The syncStatus DEFAULT is concatenated from NUTSyncStatusDone, so with 0 the clause
        // reads "DEFAULT 0", and a row inserted without syncStatus counts as done, not pending.
        // This table already has nfcId.
        return ""
                +"CREATE TABLE `ticket` (\n"
                +"	`id`	TEXT,\n"
                +"	`eventId`	TEXT,\n"
                +"	`barcode`	TEXT,\n"
                +"	`type`	TEXT,\n"
                +"	`typeId`	TEXT,\n"
                +"	`customerId`	TEXT,\n"
                +"	`transactionId`	TEXT,\n"
                +"	`validFrom`	TEXT,\n"
                +"	`validTo`	TEXT,\n"
                +"	`price`	TEXT,\n"
                +"	`customerName`	TEXT,\n"
                +"	`dob`	TEXT,\n"
                +"	`passport`	TEXT,\n"
                +"	`nationalId`	TEXT,\n"
                +"	`dataCaptureAnswers`	TEXT,\n"
                +"	`status`	TEXT DEFAULT 'sold',\n"
                +"	`ticketsInOrderCount`	INTEGER,\n"
                +"	`ticketsInOrderScanned`	INTEGER,\n"
                +"	`scannedBy`	TEXT,\n"
                +"	`scannedById`	TEXT,\n"
                +"	`scannedOn`	TEXT,\n"
                +"	`syncStatus`	INTEGER DEFAULT "+ Integer.toString(NUTSyncStatusDone)+",\n"
                +"	`nfcId`	TEXT,\n"
                +"	PRIMARY KEY(id)\n"
                +");";
    }

    /**
     * SQLite has no IF NOT EXISTS for ADD COLUMN, so this statement fails on a table that already
     * has nfcId, such as one made by createTableTicketSQL.
     */
    public static String addNfcIdColumnToTicketsSQL(){
        return "ALTER TABLE `ticket` ADD nfcId TEXT";
    }

    public static String createIndexTicketTypeSQL(){
        return "CREATE INDEX IF NOT EXISTS ticketType_index on ticket (typeId);";
    }

    public static String createIndexCustomerNameSQL(){
        return "CREATE INDEX IF NOT EXISTS customerName_index on ticket (customerName);";
    }


    /**
     * Stores each event as a JSON text blob keyed by id, plus two text fields for the ticket
     * download time and guest list sync.
     */
    public static String createTableEventSQL (){
        return "" +
                "CREATE TABLE `event` (\n" +
                "	`id`	TEXT,\n" +
                "	`json`	TEXT,\n" +
                "	`ticketDownloadTime`	TEXT,\n" +
                "	`guestListSync`	TEXT,\n" +
                "	PRIMARY KEY(id)\n" +
                ");";
    }

    public static String createDataCaptureQuestionSQL(){
        return "" +
                "CREATE TABLE `dataCaptureQuestion` (\n" +
                "	`id`	TEXT,\n" +
                "	`question`	TEXT,\n" +
                "	PRIMARY KEY(id)\n" +
                ");";

    }

    public static String createTableGuestListSQL(){
        return "" +
                "CREATE TABLE `guestList` (\n" +
                "	`id`	TEXT,\n" +
                "	`eventId`	TEXT,\n" +
                "	`name`	TEXT,\n" +
                "	`description`	TEXT,\n" +
                "	PRIMARY KEY(id)\n" +
                ");";
    }

    /**
     * attended and numOfGuests default to 0, so the sums in selectGuestListSummaryWithEventId
     * treat unset rows as zero.
     */
    public static String createTableGuestSQL (){
        return "" +
                "CREATE TABLE `guest` (\n" +
                "	`id`	TEXT,\n" +
                "	`eventId`	TEXT,\n" +
                "	`guestListId`	TEXT,\n" +
                "	`name`	TEXT,\n" +
                "	`surname`	TEXT,\n" +
                "	`numOfGuests`	INTEGER DEFAULT 0,\n" +
                "	`price`	TEXT,\n" +
                "	`attended`	INTEGER DEFAULT 0,\n" +
                "	`registrationStatus`	TEXT,\n" +
                "	`registeredBy`	TEXT,\n" +
                "	`notes`	TEXT,\n" +
                "	`attendedModification`	TEXT,\n" +
                "	`modificationDate`	TEXT,\n" +
                "	`syncStatus`	INTEGER DEFAULT " + Integer.toString(NUTSyncStatusDone)+",\n" +
                "	PRIMARY KEY(id)\n" +
                ");";
    }

    public static String selectAllEvents(){
        return "select * from event";
    }

    /**
     * Barcode lookups are scoped to one event, so the same barcode under two events stays
     * distinct.
     */
    public static String selectTicketWithBarcodeAndEventId(){
        return "select * from ticket where barcode = ? AND eventId = ?";
    }

    public static String selectTicketWithNfcIdAndEventId(){
        return "select * from ticket where nfcId = ? AND eventId = ?";
    }

    public static String selectTickets_eventId_limit(){
        return "select barcode, status, type, customerName from ticket where eventId = ? order by customerName limit ?";
    }

    /**
     * No wildcards are added here, so the caller must put % into the bound name (for example
     * "Ann%") to get a prefix match.
     */
    public static String selectTickets_eventId_customerName_limit(){
        return "select barcode, status, type, customerName from ticket where eventId = ? and customerName like ? order by customerName limit ?";
    }

    /**
     * The two placeholders take two statuses. For example, 3 sold and 2 scanned tickets of one
     * typeId give a single row with cnt 5.
     */
    public static String selectTicketSummaryTotalWithEventId_statusSold_statusScanned(){
        return "select type, typeId, count(*) as cnt from ticket where eventId = ? and status in (?, ?) group by typeId order by type";
    }

    public static String selectTicketSummaryWithEventIdAndStatus(){
        return "select type, typeId, count(*) as cnt from ticket where eventId = ? and status = ? group by typeId order by type";
    }

    public static String countTicketsWithTransactionIdForEvent_statusSold_statusScanned(){
        return "select count(*) as cnt from ticket where transactionId = ? and eventId = ? and status in (?, ?)";
    }

    public static String countTicketsWithTransactionIdForEventWhereStatus(){
        return "select count(*) as cnt from ticket where transactionId = ? and eventId = ? and status = ?";
    }

    /**
     * The inner join keeps only guest lists that have at least one guest for the event. attended
     * sums the 0/1 flags, while total sums numOfGuests.
     */
    public static String selectGuestListSummaryWithEventId(){
        return ""+
                "select guestList.eventId as eventId, guestList.id as guestListId, guestList.name as name, guestList.description as description, sum(guest.attended) as attended, sum(numOfGuests) as total\n" +
                "from guest inner join guestList on guestList.id = guest.guestListId\n" +
                "where\n" +
                "guest.eventId=?\n" +
                "group by guest.guestListId\n" +
                "order by\n" +
                "guestList.name ";
    }

    /**
     * Seven placeholders, bound in order: status, scannedOn, scannedBy, scannedById, syncStatus,
     * barcode, eventId.
     */
    public static String admitTicket_status_scannedOn_scannedBy_scannedById_syncStatus_barcode_eventId(){
        return "update ticket set status = ?, scannedOn = ?, scannedBy = ?, scannedById=?, syncStatus =? where barcode = ? and eventId = ?";
    }

    /**
     * The trailing status filter updates only tickets of the order that are still in the bound
     * status. Already-scanned tickets keep their original scannedOn and scannedBy.
     */
    public static String admitOrder_status_scannedOn_scannedBy_scannedById_syncStatus_eventId_transactionId_statusSold(){
        return "update ticket set status = ?, scannedOn = ?, scannedBy = ?, scannedById=?, syncStatus =? where (eventId = ? and transactionId = ? and status = ?)";
    }

    public static String selectTickets_syncStatus(){
        return "select * from ticket where syncStatus = ?";
    }

    public static String selectGuests_syncStatus(){
        return "select * from guest where syncStatus = ?";
    }

    public static String selectTickets_eventId_transactionId_statusSold(){
        return "select * from ticket where (eventId = ? and transactionId = ? and status = ?)";
    }

    /**
     * Moves every row from one sync state to another. For example, binding (0, 1) turns all
     * in-progress rows into done.
     */
    public static String replaceTicketSyncStatus_replaceWith_status(){
        return "update ticket set syncStatus = ? where syncStatus = ?";
    }

    public static String replaceGuestSyncStatus_replaceWith_status(){
        return "update guest set syncStatus = ? where syncStatus = ?";
    }

    /**
     * The subquery picks at most limit pending ids, oldest scannedOn first. With limit 50 and 120
     * pending rows, the 50 oldest become in progress and 70 stay pending.
     */
    public static String markPendingTicketsForSync_statusInProgress_statusPending_limit(){
        return "update ticket set syncStatus = ? " +
                "where id in (select id from ticket where syncStatus = ? order by scannedOn limit ?)";
    }

    /**
     * Guests are batched oldest attendedModification first, in the same way as tickets.
     */
    public static String markPendingGuestsForSync_statusInProgress_statusPending_limit(){
        return "update guest set syncStatus = ? " +
                "where id in (select id from guest where syncStatus = ? order by attendedModification limit ?)";
    }

    public static String modifyTicketDownloadTime_time_eventId(){
        return "update event set ticketDownloadTime = ? where id = ?";
    }

    public static String createIndexTicketBarcodeSQL(){
        return "CREATE INDEX IF NOT EXISTS ticketBarcode_index on ticket (barcode)";
    }

    public static String createIndexTicketNfcIdSQL(){
        return "CREATE INDEX IF NOT EXISTS ticketNfcId_index on ticket (nfcId)";
    }

    public static String createIndexTicketTransactionIdSQL(){
        return "CREATE INDEX IF NOT EXISTS ticketTransaction_index on ticket (transactionId)";
    }

    public static String createIndexTicketEventIdSQL(){
        return "CREATE INDEX IF NOT EXISTS ticketEventId_index on ticket (eventId)";
    }

    /**
     * If the id already exists the row is ignored, which leaves changes() at 0 for the companion
     * update.
     */
    public static String dataCaptureQuestionInsert_id_question(){
        return "insert or ignore into dataCaptureQuestion(id, question) values(?, ?)";
    }

    /**
     * changes() reports rows changed by the last statement on the connection. This update only
     * applies when run straight after the ignored insert on the same connection. The binding order
     * is question, then id.
     */
    public static String dataCaptureQuestionUpdate_question_id(){
        return "update dataCaptureQuestion set question=? where changes()=0 and id=?";
    }

    public static String selectAllDataCaptureQuestions(){
        return "select * from dataCaptureQuestion";
    }

    /**
     * The argument is appended verbatim and must be a parenthesised list such as "(?, ?, ?)", with
     * one bound id per ?.
     */
    public static String removeEventsNotInSet(String questionMarksSQLList){
        return "delete from event where id not in " + questionMarksSQLList;
    }

    /**
     * Only tickets in the bound sync state are removed, so scans not yet synced survive after
     * their event is deleted.
     */
    public static String removeTicketsForExpiredEvents_syncStatusDone(){
        return "delete from ticket where syncStatus = ? and eventId not in (select id from event)";
    }

    /**
     * Rebuilds the database file to reclaim the space freed by the deletes.
     */
    public static String vacuum(){
        return "vacuum";
    }
    /**
     * columnsList and placeholdersList must have the same number of entries, for example "id,
     * barcode" and "?, ?".
     */
    public static String insertOrIgnoreIntoTicket_columns_placeholders(String columnsList, String placeholdersList){
        return "insert or ignore into ticket ("+ columnsList +") values (" + placeholdersList + ")";
    }
    /**
     * columnsList must be "col = ?" pairs, and the ticket id is bound last. Like the question
     * update, this only applies when the preceding insert or ignore changed nothing.
     */
    public static String updateTicketWhereNoChanges_columnsAndPlaceholders(String columnsList){
        return "update ticket set " + columnsList + " where changes()=0 and id = ?";
    }
    public static String updateTicket_columns_idPlaceholder(String columnsList){
        return "update ticket set "+columnsList+" where id = ?";
    }
    /**
     * These counts have no alias, unlike the cnt queries, so the value is read from the first
     * column.
     */
    public static String countTicketsTotal_eventId(){
        return "select count(*) from ticket where eventId = ?";
    }
    public static String countTicketsScanned_eventId_ticketStatusScanned(){
        return "select count(*) from ticket where (eventId = ? and status = ?)";
    }

    /**
     * Contains a %s to be filled with String.format, for example with "(?, ?)", rather than taking
     * an argument as removeEventsNotInSet does.
     */
    public static String removeGuestListsWithEventIdInSet(){
        return "delete from guestList where eventId in %s";
    }
    /**
     * Five placeholders, and the new modification value is bound both second and fifth. The update
     * skips rows whose stored attendedModification is not older than the incoming one, so a stale
     * change never overwrites a newer one. The column is TEXT, so this holds only if the values
     * sort lexically.
     */
    public static String guestUpdateAttended() {
        return "update guest set attended = ?, attendedModification = ?, syncStatus =? where id = ? and attendedModification < ?";
    }
    public static String selectGuestListNameWithId(){
        return "select name from guestList where id = ?";
    }
    public static String selectGuestWithId(){
        return "select * from guest where guest.id = ?";
    }
}
