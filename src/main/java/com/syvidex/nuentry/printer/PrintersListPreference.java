/*
 * A list preference built from the fixed entry and value arrays below, with the first value
 * selected. Its constructor also starts a printer search whose result is ignored, and its summary
 * is a new random text on each call.
 */
package com.syvidex.nuentry.printer;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

import com.syvidex.nuentry.App;
import com.syvidex.nuentry.helpers.Completion;

import java.util.List;

public class PrintersListPreference extends ListPreference {

    public PrintersListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        App.mainManager.getPrinterManager().searchForPrinters(new Completion<List<PrinterConfiguration>>() {
            @Override
            public void run(List<PrinterConfiguration> printers) {

            }
        });
        // Entry values must be set before setValueIndex, which selects the value at that index,
        // here "ten".
        setEntries(entriesInitial());
        setEntryValues(entryValuesInitial());
        setValueIndex(initializeIndexInitial());
    }

    public PrintersListPreference(Context context) {
        this(context, null);
    }

    @Override
    public CharSequence getSummary() {
        return "summary" + Math.random();
    }

    private CharSequence[] entriesInitial() {
        // get entries
        String[] myEntries = {"one","two","three"};
        return myEntries ;
    }

    private CharSequence[] entryValuesInitial() {
        // get values
        String[] myEntryValues = {"ten","twenty","thirty"};
        return myEntryValues ;
    }

    private int initializeIndexInitial() {
        // return index
        return 0;
    }
}
