/*
 * Reads one guest's id, attended value and attendedModification from a database cursor row.
 * Converts them into a map that becomes one entry of an upload body.
 */
package com.syvidex.nuentry.controllers.events.guests;

import android.database.Cursor;

import java.util.HashMap;
import java.util.Map;

public class GuestSync {

    protected String id;
    protected int attended;
    protected String attendedModification;

    /**
     * Reads the cursor's current row, so the cursor must already point at a row that has all three
     * columns.
     */
    public GuestSync(Cursor resultSet) {
        this.id = resultSet.getString(resultSet.getColumnIndex("id"));
        this.attended = resultSet.getInt(resultSet.getColumnIndex("attended"));
        this.attendedModification = resultSet.getString(resultSet.getColumnIndex("attendedModification"));
    }

    public Map toDictionary() {
        Map dictionary = new HashMap();
        dictionary.put("id", this.id);
        // The int is stored in the map as a boxed Integer.
        dictionary.put("attended", this.attended);
        dictionary.put("attendedModification", this.attendedModification);

        return dictionary;
    }
}
