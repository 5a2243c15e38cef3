/*
 * Keeps one CompanyDatabaseHelper per database file name, created on first request with the
 * application context and reused afterwards.
 */
package com.syvidex.nuentry.controllers.database;

import com.syvidex.nuentry.App;
import com.syvidex.nuentry.controllers.company.CompanyDatabaseHelper;

import java.util.HashMap;
import java.util.Map;

public class DatabaseHelpersCache {
    private Map<String, CompanyDatabaseHelper> items;

    public DatabaseHelpersCache(){
        this.items = new HashMap<>();
    }

    public CompanyDatabaseHelper getDatabaseHelper(String databaseFileName){
        // Lookup and insert happen under one lock, so concurrent first calls for the same name
        // share a single helper.
        synchronized (this){
            CompanyDatabaseHelper databaseHelper = items.get(databaseFileName);
            if (databaseHelper == null){
                databaseHelper = new CompanyDatabaseHelper(App.getContext(), databaseFileName);
                items.put(databaseFileName, databaseHelper);
            }
            return databaseHelper;
        }
    }
}
