package com.syvidex.nuentry.controllers.network.api.guest;

import android.database.sqlite.SQLiteDatabase;

import com.google.gson.annotations.SerializedName;

/**
 * Model representing a guest list
 */
public class GuestList {
    /**
     * Query used to add a guest list to the database
     */
    private static final String InsertQuery = "insert or ignore into guestList (id, eventId, name, description) values(?, ?, ?, ?);";
    /**
     * Id of a guest list
     */
    @SerializedName(value = "id")
    public String identifier;
    /**
     * Id of an event this guest list is part of
     */
    public String eventId;
    /**
     * Name of a guest list
     */
    public String name;
    /**
     * Description of a guest list
     */
    @SerializedName(value = "description")
    public String desc;



    //Internal database handling
    /**
     * Adds a guest list to a database
     * @param database Variable representing database instance
     * @return Returns bool indicating if the transaction was correct
     */
    public boolean insertOrIgnoreWithDatabase(SQLiteDatabase database) {
        // Existing guest lists are never modified here; a second insert with the same id is
        // ignored by the database.
        boolean hadGoodResult = true;
        try {
            database.execSQL(GuestList.InsertQuery, new Object[] { this.identifier, this.eventId, this.name, this.desc } );
        } catch(Exception exception) {
            // Returns false on any exception. An ignored duplicate still counts as success.
            hadGoodResult = false;
        }
        return hadGoodResult;
    }
}
