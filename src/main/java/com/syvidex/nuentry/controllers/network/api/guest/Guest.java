package com.syvidex.nuentry.controllers.network.api.guest;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.syvidex.nuentry.TimeHelper;

import java.io.Serializable;
import java.util.Date;

/**
 * Model representing guest data
 */
public class Guest implements Serializable {
    /**
     * Query used for updates to the database
     */
    private static final String UpdateQuery = "update guest set eventId=?, guestListId=?, name=?, surname=?, numOfGuests=?, price=?, registrationStatus=?, registeredBy=?, notes=?, modificationDate=? where (id=? and modificationDate<?);";
    /**
     * Query used for adding guest to the database
     */
    private static final String InsertQuery = "insert or ignore into guest (id, eventId, guestListId, name, surname, numOfGuests, price, attended, registrationStatus, registeredBy, notes, attendedModification, modificationDate) values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";
    /**
     * Guest's individual attended value update query
     */
    private static final String UpdateAttendedQuery = "update guest set attended=?, attendedModification=? where (id=? and attendedModification<?);";
    /**
     * Id of a guest
     */
    public String id;
    /**
     * Id of an event the guest is part of
     */
    public String eventId;
    /**
     * Id of a guest list the guest is part of
     */
    public String guestListId;
    /**
     * First name of a guest
     */
    public String name;
    /**
     * Last name of a guest
     */
    public String surname;
    /**
     * Number of guests the guest registered
     */
    public int numOfGuests;
    /**
     * Price of a ticket
     */
    public String price;
    /**
     * Number of guests that attended out of numOfGuests
     */
    public int attended;
    /**
     * Registration state of a ticket
     */
    public String registrationStatus;
    /**
     * Person that handled this ticket during registration
     */
    public String registeredBy;
    /**
     * Additional notes related to the guest
     */
    public String notes;
    /**
     * Datetime of last modification of attended data
     */
    public String attendedModification;
    /**
     * Datetime of last modification of the guest data
     */
    public String modificationDate;



    //Internal logic
    /**
     * Changes attended to specific value by change
     * Check for number of entries validation happens in this method
     * @param change How much should attended change by (+1 for example);
     */
    public void changeAttendedByValue(int change) {
        // Keeps attended within 0..numOfGuests. For example, with numOfGuests 2 and attended 2, a
        // change of +1 is ignored and the timestamp is left as it was.
        if (this.attended + change >= 0 && this.attended + change <= this.numOfGuests) {
            this.attended = this.attended + change;
            // The timestamp is refreshed only when the count actually changes, so a rejected
            // change does not win later sync comparisons.
            this.attendedModification = TimeHelper.dateToStringWithMilliseconds(new Date());
        }
    }

    /**
     * Returns full name of the guest
     * @return Full name of the guest
     */
    public String fullname() {
        return this.name + " " + this.surname;
    }



    //Internal database handling
    /**
     * Updates guest's data in database, inserts a new entry if needed
     * @param database Variable representing database instance
     * @return Returns bool indicating if the upsert transaction was correct
     */
    public boolean upsertWithDatabase(SQLiteDatabase database) {
        boolean hadGoodResult = true;
        // The epoch default lets any later timestamp win the "attendedModification<?" check in the
        // attended update below.
        if (this.attendedModification == null) {
            this.attendedModification = "1970-01-01T00:00:00.000Z";
        }
        // Same epoch default, so a guest with no date still passes the "modificationDate<?" check
        // once a dated version arrives.
        if (this.modificationDate == null) {
            this.modificationDate = "1970-01-01T00:00:00.000Z";
        }
        try {
            // Insert or ignore creates the row only if the id is new; an existing row is left to
            // the two updates that follow. The order matters, because the updates alone would
            // never create a row.
            database.execSQL(Guest.InsertQuery, new Object[] { this.id, this.eventId, this.guestListId, this.name, this.surname, Integer.toString(this.numOfGuests), this.price, Integer.toString(this.attended), this.registrationStatus, this.registeredBy, this.notes, this.attendedModification, this.modificationDate } );
            // Updates the guest data only when the incoming modificationDate is strictly newer,
            // compared as strings. Equal dates change nothing, so sending the same data twice has
            // no effect. The comparison holds only while every date uses the same zero-padded
            // format as the default.
            database.execSQL(Guest.UpdateQuery, new Object[] { this.eventId, this.guestListId, this.name, this.surname, Integer.toString(this.numOfGuests), this.price, this.registrationStatus, this.registeredBy, this.notes, this.modificationDate, this.id, this.modificationDate } );
            // The attended count has its own timestamp, so a local scan and a server edit of other
            // guest fields do not overwrite each other. Attended is updated only when
            // attendedModification is strictly newer.
            database.execSQL(Guest.UpdateAttendedQuery, new Object[] { Integer.toString(this.attended), this.attendedModification, this.id, this.attendedModification } );
        } catch(Exception exception) {
            // Any failure marks the result as bad, but statements that already ran are not rolled
            // back here.
            hadGoodResult = false;
        }
        return hadGoodResult;
    }

    /**
     * Converts the cursor (result set) into a guest object
     * @param resultSet Cursor (result set) to be converted
     * @return Returns a guest object filled with data from the cursor
     */
    public static Guest createWithDatabaseResultSet(Cursor resultSet) {
        // Every listed column must be present in the cursor. getColumnIndex returns -1 for a
        // missing column, and reading that index fails.
        Guest guest = new Guest();
        guest.id = resultSet.getString(resultSet.getColumnIndex("id"));
        guest.eventId = resultSet.getString(resultSet.getColumnIndex("eventId"));
        guest.guestListId = resultSet.getString(resultSet.getColumnIndex("guestListId"));
        guest.name = resultSet.getString(resultSet.getColumnIndex("name"));
        guest.surname = resultSet.getString(resultSet.getColumnIndex("surname"));
        guest.numOfGuests = resultSet.getInt(resultSet.getColumnIndex("numOfGuests"));
        guest.price = resultSet.getString(resultSet.getColumnIndex("price"));
        guest.attended = resultSet.getInt(resultSet.getColumnIndex("attended"));
        guest.registrationStatus = resultSet.getString(resultSet.getColumnIndex("registrationStatus"));
        guest.registeredBy = resultSet.getString(resultSet.getColumnIndex("registeredBy"));
        guest.notes = resultSet.getString(resultSet.getColumnIndex("notes"));
        guest.attendedModification = resultSet.getString(resultSet.getColumnIndex("attendedModification"));
        guest.modificationDate = resultSet.getString(resultSet.getColumnIndex("modificationDate"));
        return guest;
    }
}
