/*
 * Models a ticket as an id plus three optional parts (constant, stable and variable data), read
 * from JSON by Gson or from a database row. upsertWithDatabaseAndEventId turns the parts that are
 * present into column maps and writes them with statements built by DatabaseSchemeSQL and
 * QueryItems: first the constant and stable columns, then the variable ones.
 * createWithDatabaseCursor does the reverse, filling every part from one cursor row.
 */
package com.syvidex.nuentry.controllers.network.api.ticket;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.annotations.SerializedName;
import com.syvidex.nuentry.TimeHelper;
import com.syvidex.nuentry.controllers.database.QueryItems;
import com.syvidex.nuentry.controllers.database.scheme.sql.DatabaseSchemeSQL;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Ticket {


    private String id;

    /**
     * The JSON key const maps here because const is a reserved word in Java.
     */
    @SerializedName("const")
    private TicketConstant constant;


    private TicketStable stable;


    private TicketVariable variable;


    /**
     * Returns id of the ticket
     * @return Ticket's id
     */
    public String getId() {
        return this.id;
    }

    /**
     * Sets id of the ticket
     * @param ticketId Id of the ticket to be set
     */
    public void setId(String ticketId) {
        this.id = ticketId;
    }


    /**
     * Saves updated or new data into database
     * @param database Database object
     * @param eventID Id of the event the ticket belongs to
     * @return Returns result of the upsert operation
     */
    public boolean upsertWithDatabaseAndEventId(SQLiteDatabase database, String eventID) {
        // Each of the two write blocks below sets this to false only on its own failure, and the
        // second block still runs if the first one failed.
        boolean result = true;
        // Column-to-value map for the insert; id and eventId are always present, so with only
        // constant data it holds seven entries.
        Map<String , String> parameters = new HashMap<>();
        parameters.put("id", id);
        parameters.put("eventId", eventID);

        boolean upsertConstant = false;
        if(constant != null) {
            upsertConstant = true;
            parameters.put("barcode", constant.getBarcode());
            parameters.put("type", constant.getType());
            parameters.put("typeId", constant.getTypeId());
            parameters.put("customerId", constant.getCustomerId());
            parameters.put("transactionId", constant.getTransactionId());
        }

        boolean upsertStable = false;
        if(stable != null) {
            upsertStable = true;
            parameters.put("validFrom", TimeHelper.dateToString(stable.getValidFrom()));
            parameters.put("validTo", TimeHelper.dateToString(stable.getValidTo()));
            parameters.put("price", stable.getPrice());
            parameters.put("customerName", stable.getCustomerName());
            parameters.put("passport", stable.getPassport());
            parameters.put("nationalId", stable.getNationalId());
            parameters.put("dob", stable.getDob());
            parameters.put("dataCaptureAnswers", stable.getDataCaptureAnswersAsJsonString());
        }

        // Variable data goes in a separate map because it is written only by an update on an
        // existing id, never by the insert.
        boolean upsertStable2 = false;
        Map<String, String> parameters2 = null;
        if(variable != null) {
            upsertStable2 = true;
            parameters2 = new HashMap<>();
            // Status data of sold tickets is not stored
            if(!variable.getStatus().equals("sold")) {
                parameters2.put("status", variable.getStatus());
                parameters2.put("scannedBy", variable.getScannedBy());
                parameters2.put("scannedOn", TimeHelper.dateToString(variable.getScannedOn()));
            }
            parameters2.put("nfcId", variable.getNfcId());
        }

        // Runs only when constant or stable data is present; a ticket with just variable data
        // skips straight to the update below.
        if(upsertConstant || upsertStable) {
            QueryItems mDataSheet = new QueryItems(parameters);
            String query = DatabaseSchemeSQL.insertOrIgnoreIntoTicket_columns_placeholders(mDataSheet.getColumns(), mDataSheet.getQuestionMarks());
            try{
                database.execSQL(query, mDataSheet.getValuesArray());
                // id and eventId are dropped so the update sets only the data columns; the id is
                // then appended as the last value, after every column value.
                parameters.remove("id");
                parameters.remove("eventId");
                mDataSheet = new QueryItems(parameters);
                query = DatabaseSchemeSQL.updateTicketWhereNoChanges_columnsAndPlaceholders(mDataSheet.getColumnNamesWithQuestionMarks());
                List<Object> updateQueryList = mDataSheet.getValues();
                updateQueryList.add(this.id);
                database.execSQL(query, updateQueryList.toArray());
            } catch (Exception e) {
                e.printStackTrace();
                result = false;
            }
        }

        // For a sold ticket parameters2 holds only nfcId, so just that column is updated; for
        // other statuses status, scannedBy, scannedOn and nfcId are set, with the id again added
        // as the final value.
        if(upsertStable2 ) {
            try {
                QueryItems additionalDS = new QueryItems(parameters2);
                String additionalTicketSQLQuery = DatabaseSchemeSQL.updateTicket_columns_idPlaceholder(additionalDS.getColumnNamesWithQuestionMarks());
                List<Object> additionalDSValues = additionalDS.getValues();
                additionalDSValues.add(id);
                database.execSQL(additionalTicketSQLQuery, additionalDSValues.toArray());
            }catch (Exception e){
                e.printStackTrace();
                result = false;
            }
        }

        return result;
    }

    /**
     * Builds all three parts from the same cursor row, so a ticket read back this way has non-null
     * constant, stable and variable parts; the cursor must already point at a row holding the
     * ticket columns.
     */
    public static Ticket createWithDatabaseCursor(Cursor ticketCursor){
        Ticket ticket = new Ticket();
        ticket.setId(ticketCursor.getString(ticketCursor.getColumnIndex("id")));
        TicketConstant constant = new TicketConstant(ticketCursor);
        TicketStable stable = new TicketStable(ticketCursor);
        TicketVariable variable = new TicketVariable(ticketCursor);
        ticket.constant = constant;
        ticket.stable = stable;
        ticket.variable = variable;
        return ticket;
    }


    /**
     * Getter for ticket's constant data
     * @return Ticket's constant data
     */
    public TicketConstant getConstant() {
        return this.constant;
    }


    public TicketVariable getVariable() {
        return variable;
    }

    public TicketStable getStable(){
        return stable;
    }
}
