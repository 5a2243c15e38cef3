/*
 * Carries one data capture question by id, built from a database row and written back to the
 * database through upsertWithDatabase.
 */
package com.syvidex.nuentry.controllers.network.api.ticket;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.syvidex.nuentry.controllers.database.scheme.sql.DatabaseSchemeSQL;

public class DataCaptureQuestion {


    private String id;
    private String question;

    public DataCaptureQuestion(Cursor ticketCursor){
        this.id = ticketCursor.getString(ticketCursor.getColumnIndex("id"));
        this.question = ticketCursor.getString(ticketCursor.getColumnIndex("question"));
    }

    /**
     * Runs the insert statement and then the update, so a row that already exists still gets the
     * current question text; an exception from either statement makes this return false, and a
     * failed insert skips the update.
     */
    public boolean upsertWithDatabase(SQLiteDatabase db) {
        boolean result = true;
        try {
            db.execSQL(DatabaseSchemeSQL.dataCaptureQuestionInsert_id_question(), new Object[]{this.id, this.question});
            // Arguments are passed as question, then id, to match the placeholder order of
            // dataCaptureQuestionUpdate_question_id.
            db.execSQL(DatabaseSchemeSQL.dataCaptureQuestionUpdate_question_id(), new Object[]{this.question, this.id});
        } catch (Exception exception) {
            result = false;
        }
        return result;
    }

    public String getId() {
        return id;
    }

    public String getQuestion() {
        return question;
    }
}
