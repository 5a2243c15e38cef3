/*
 * Creates and upgrades a company's SQLite schema through SQLiteOpenHelper. A fresh database gets
 * all tables and then their indexes inside one transaction. A version 1 database gets the nfc id
 * column on tickets and then the indexes. Write-ahead logging is turned on for each connection.
 */
package com.syvidex.nuentry.controllers.company;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.syvidex.nuentry.controllers.database.scheme.sql.DatabaseSchemeSQL;

public class CompanyDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Raising this makes onUpgrade run, and onUpgrade handles only the step from 1 to 2.
     */
    private static final int DATABASE_VERSION = 2;

    public CompanyDatabaseHelper(Context context, String databaseName) {
        super(context, databaseName , null, DATABASE_VERSION);
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        db.enableWriteAheadLogging();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
       // If any statement throws, the error is logged and swallowed. endTransaction then rolls
       // back every statement, because setTransactionSuccessful was never reached.
       db.beginTransaction();
        try {
            populateDatabase(db);
            createIndexes(db);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e("DB", "Error creating database");
        } finally {
            db.endTransaction();
        }
    }

    private void populateDatabase(SQLiteDatabase db) {
        db.execSQL(DatabaseSchemeSQL.createTableEventSQL());
        db.execSQL(DatabaseSchemeSQL.createTableTicketSQL());
        db.execSQL(DatabaseSchemeSQL.createDataCaptureQuestionSQL());
        db.execSQL(DatabaseSchemeSQL.createTableGuestListSQL());
        db.execSQL(DatabaseSchemeSQL.createTableGuestSQL());
    }

    private void upgrade1to2(SQLiteDatabase db) {
        db.execSQL(DatabaseSchemeSQL.addNfcIdColumnToTicketsSQL());
    }

    private void createIndexes(SQLiteDatabase db) {
        db.execSQL(DatabaseSchemeSQL.createIndexTicketTypeSQL());
        db.execSQL(DatabaseSchemeSQL.createIndexTicketBarcodeSQL());
        db.execSQL(DatabaseSchemeSQL.createIndexTicketNfcIdSQL());
        db.execSQL(DatabaseSchemeSQL.createIndexTicketTransactionIdSQL());
        db.execSQL(DatabaseSchemeSQL.createIndexCustomerNameSQL());

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Indexes are created after the column is added, because they include an index on the nfc
        // id.
        if ((oldVersion == 1) && (newVersion == 2)) {
            upgrade1to2(db);
            createIndexes(db);
        }
    }
}
