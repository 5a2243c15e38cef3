/*
 * Keeps an in-memory map from data capture question id to question text, filled from the database
 * and kept in step with upserts. populateFromDatabase adds every row returned by the select-all
 * query. addQuestionWithDatabase writes one question and puts it in the map only if the write
 * returns true. Writes to the map are synchronized on the manager, and questionWithId returns null
 * for an unknown id.
 */
package com.syvidex.nuentry.controllers.events.datacapture;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.syvidex.nuentry.controllers.database.scheme.sql.DatabaseSchemeSQL;
import com.syvidex.nuentry.controllers.network.api.ticket.DataCaptureQuestion;

import java.util.HashMap;
import java.util.Map;

public class DataCaptureManager {
    private Map<String, String> items;

    public DataCaptureManager() {
        items = new HashMap<>();
    }

    /**
     * Rows are added on top of any existing entries, and a repeated id keeps the text read last.
     * An exception stops the loop and is logged, leaving the rows read so far in the map. The
     * cursor is closed in every case.
     */
    public void populateFromDatabase(SQLiteDatabase db) {
        Cursor cursor = db.rawQuery(DatabaseSchemeSQL.selectAllDataCaptureQuestions(), null);

        try {
            if (cursor.moveToFirst()) {
                do {
                    DataCaptureQuestion question = new DataCaptureQuestion(cursor);
                    if (question!=null) {
                        synchronized (this) {
                            items.put(question.getId(), question.getQuestion());
                        }
                    }
                }while(cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e("DB","Error populating data capture questions");
        } finally {
            if (cursor!=null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }


    /**
     * Returns the database result; when it is false the map is left unchanged.
     */
    public boolean addQuestionWithDatabase(DataCaptureQuestion question, SQLiteDatabase db) {
        boolean result = question.upsertWithDatabase(db);
        if (result) {
            synchronized (this) {
                items.put(question.getId(), question.getQuestion());
            }
        }
        return result;
    }

    public String questionWithId(String id) {
        return items.get(id);
    }

}
