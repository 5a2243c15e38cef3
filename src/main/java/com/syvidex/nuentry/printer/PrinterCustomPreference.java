/*
 * A settings dialog that lists discovered printers as radio buttons and stores the chosen one as a
 * PrinterConfiguration JSON string. Opening the dialog starts a search. When results arrive, Not
 * connected is put first, each entry becomes a radio whose id is its list index, and the entry
 * whose address matches the current value is checked. Picking a radio only updates mCurrentValue.
 * OK persists that value and tells the printer manager to switch, while Cancel reloads the
 * persisted value.
 */
package com.syvidex.nuentry.printer;

import android.content.Context;
import android.preference.DialogPreference;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.syvidex.nuentry.App;
import com.syvidex.nuentry.R;
import com.syvidex.nuentry.helpers.Completion;

import java.util.List;

public class PrinterCustomPreference extends DialogPreference {

    /**
     * JSON of the pending choice. It may be null when nothing is persisted, and fromString maps
     * that to Not connected.
     */
    private String mCurrentValue;
    List<PrinterConfiguration> printersOptions;
    private View view;
    /**
     * Set after the first result list, so any further callback for the same dialog is ignored. It
     * is reset each time a new dialog view is built.
     */
    private boolean receivedPrintersReady =false;

    public PrinterCustomPreference(final Context context, AttributeSet attrs) {
        super(context, attrs);

        setDialogLayoutResource(R.layout.preference_dialog_printer);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);
        setDialogIcon(null);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            notifyChanged();
            persistString(mCurrentValue);
            App.mainManager.getPrinterManager().switchPrinter(mCurrentValue);
        } else {
            mCurrentValue = getPersistedString(null);
        }
    }

    @Override
    protected View onCreateDialogView() {
        View view = super.onCreateDialogView();
        receivedPrintersReady =false;
        App.mainManager.getPrinterManager().searchForPrinters(new Completion<List<PrinterConfiguration>>() {
            @Override
            public void run(List<PrinterConfiguration> printers) {
                printersReady(printers);
            }
        });
        this.view = view;
        return view;
    }

    private void printersReady(final List<PrinterConfiguration> printers) {
        if (receivedPrintersReady) {
            return;
        }
        receivedPrintersReady = true;
        view.findViewById(R.id.printerProgressView).setVisibility(View.GONE);
        RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.printersRadioGroup);
        printers.add(0, PrinterConfiguration.getNotConnectedPrinter());
        printersOptions = printers;
        radioGroup.removeAllViews();
        for (int i = 0; i < printersOptions.size(); i++) {
            PrinterConfiguration printerOption = printersOptions.get(i);
            RadioButton radioButton = new RadioButton(App.getContext());
            radioButton.setTextColor(ContextCompat.getColor(App.getContext(), R.color.mainText));
            radioButton.setText(printerOption.getDnsName());
            // Ids equal list positions, so onCheckedChanged maps checkedId straight back with
            // printers.get; index 0 is Not connected.
            radioButton.setId(i);
            PrinterConfiguration selectedPrinter = PrinterConfiguration.fromString(mCurrentValue);
            if (printerOption.equals(selectedPrinter)) {
                radioButton.setChecked(true);
            }
            radioGroup.addView(radioButton);
        }
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                mCurrentValue = printers.get(checkedId).serializeToString();
            }
        });
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        if(restoreValue) {
            // Restore existing state
            mCurrentValue = this.getPersistedString(PrinterConfiguration.getNotConnectedPrinter().serializeToString());
        } else {
            // Set default state from XML
            mCurrentValue = (String)defaultValue;
            persistString(mCurrentValue);
        }
    }

    @Override
    public CharSequence getSummary() {
        // Parses on every call, so a null or unparseable value shows as Not connected.
        return PrinterConfiguration.fromString(mCurrentValue).getDnsName();
    }
}
