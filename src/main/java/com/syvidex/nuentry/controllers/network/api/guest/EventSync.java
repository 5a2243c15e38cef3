package com.syvidex.nuentry.controllers.network.api.guest;

import android.database.sqlite.SQLiteDatabase;

/**
 * So called model for input from the server - event model containing important sync data
 * Used by json deserializer
 */
public class EventSync {
    /**
     * Query used to update guest list sync data in the database
     */
    private static final String UpdateQuery = "update event set guestListSync=? where id=?";

    /**
     * Id of an event the data is stored for
     */
    public String eventId;
    /**
     * Sync data string of the event's guest lists
     */
    public String syncData;



    //Internal database handling
    /**
     * Updates event sync data in database
     * @param database Variable representing database instance
     * @return Returns bool indicating if the transaction was correct
     */
    public boolean upsertWithDatabase(SQLiteDatabase database) {
        // Success only means execSQL did not throw. An update that matches no event row still
        // counts as good.
        boolean hadGoodResult = true;
        try {
            // Argument order must follow the placeholders: syncData fills guestListSync, eventId
            // fills the where clause.
            database.execSQL(EventSync.UpdateQuery, new Object[] { this.syncData, this.eventId } );
        } catch(Exception exception) {
            hadGoodResult = false;
        }
        return hadGoodResult;
    }



    //Getters
    public String getEventId() { return this.eventId; }

    public String getSyncData() { return this.syncData; }
}
