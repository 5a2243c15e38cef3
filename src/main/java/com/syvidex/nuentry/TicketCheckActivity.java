/*
 * Shows the outcome of checking one ticket and lets staff admit it, admit the rest of its order,
 * print it, or pair it with an NFC tag. onCreate reads the barcode, NFC id, tag data and mode from
 * the intent extras. Without a ready NFC scan result it asks the current event manager to check
 * the ticket and gets the answer back on the main thread; with one, it uses that result at once.
 * onCheckResultReady copies the result into fields, merges it with the tag data, installs the tag
 * handlers and then draws the top bar, buttons and data list. Later tag taps go through
 * startWithTag, which reads the flags set while drawing to choose between pairing and closing the
 * tap-to-admit prompt.
 */
package com.syvidex.nuentry;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvidex.nuentry.controllers.events.EventManager;
import com.syvidex.nuentry.helpers.Completion;
import com.syvidex.nuentry.models.tickets.admission.TicketAdmissionResult;
import com.syvidex.nuentry.models.tickets.admission.TicketAdmissionStatus;
import com.syvidex.nuentry.models.tickets.check.TicketCheckResult;
import com.syvidex.nuentry.models.tickets.check.TicketCheckStatus;
import com.syvidex.nuentry.models.tickets.data.TicketDataEntry;
import com.syvidex.nuentry.nfc.NfcAdmitBarcodeResult;
import com.syvidex.nuentry.nfc.NfcData;
import com.syvidex.nuentry.nfc.NfcDelegate;
import com.syvidex.nuentry.nfc.NfcManager;
import com.syvidex.nuentry.nfc.NfcTag;
import com.syvidex.nuentry.nfcentry.NfcScanResult;
import com.syvidex.nuentry.nfcentry.NfcTicketForDatabase;
import com.syvidex.nuentry.nfcentry.pairing.PairingManager;
import com.syvidex.nuentry.nfcentry.pairing.PairingSuccessActivity;
import com.syvidex.nuentry.nfcentry.pairing.PairingSuccessStatus;
import com.syvidex.nuentry.printer.TicketPrintableData;
import com.syvidex.nuentry.ticketcheck.TicketCheckAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class TicketCheckActivity extends Activity {

    public static final String BARCODE = "TicketCheckActivity.barcode";
    public static final String NFC_ID = "TicketCheckActivity.nfcid";
    public static final String NFC_SCAN_RESULT = "TicketCheckActivity.nfcscanresult";
    public static final String NFC_DATA = "TicketCheckActivity.nfcdata";
    public static final String OPERATION_MODE = "TicketCheckActivity.operationMode";
    public static final String OPERATION_MODE_ADMIT = "admit";
    public static final String OPERATION_MODE_PAIR_WITH_CREDITS = "pair-with-credits";
    public static final String OPERATION_MODE_PAIR_NO_CREDITS = "pair-no-credits";

    private String barcode;
    private String nfcId;
    private NfcScanResult nfcScanResult;
    private NfcAdmitBarcodeResult admitResult;
    private String operationMode;
    private NfcDelegate externalDelegate;

    private String eventId;
    private String customerId;
    private String customerName;

    private List<TicketDataEntry> ticketData = new ArrayList<>();
    private String transactionId;
    private int ticketsLeftInOrder;
    private TicketCheckStatus ticketCheckStatus;
    private boolean active;
    private NfcData nfcData;
    private TicketPrintableData printableData;

    private View ticketCheckView;
    private View topBar;
    private TextView labelTopBar;
    private ImageView iconTopBar;
    private View admitButtonsGroup;
    private View justAdmittedView;
    private View pairMessageView;
    private View inactiveTicketTypeView;
    private Button admitTicketButton;
    private Button admitOrderButton;
    private Button cancelButton;
    private View printButton;
    private RecyclerView recyclerView;
    private TicketCheckAdapter adapter;

    private boolean pairEnabled = false;
    private boolean admitOrderButtonVisible = false;

    private PairingManager pairingManager;

    protected ProgressDialog progressDialog;

    /**
     * Built when the activity object is created, so App.mainManager must already hold the company
     * key at that point.
     */
    private NfcManager nfcManager = new NfcManager(App.mainManager.getCompanyKey());

    private boolean admitNfcEnabled = false;
    /**
     * Weak references let the activity find a dialog it showed without keeping it alive. Both
     * start empty, so get() returns null until the matching alert has been shown.
     */
    private WeakReference<AlertDialog> nfcTapAgainAlert = new WeakReference<>(null);
    private WeakReference<AlertDialog> nfcTapToAdmitAlert = new WeakReference<>(null);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ticket_check);

        // nfcManager is also given the activity again in onResume, but only when NFC scanning is
        // enabled there.
        this.nfcManager.onCreate(this);

        // If a barcode was sent - set it
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            barcode = extras.getString(BARCODE);
            nfcId = extras.getString(NFC_ID);
            String nfcDataString = extras.getString(NFC_DATA);
            // The scan result is read only when tag data came with the intent, so the NFC path in
            // onCreate needs both extras.
            if (nfcDataString != null) {
                nfcData = NfcData.createFromString(nfcDataString);
                nfcScanResult = (NfcScanResult)extras.getSerializable(NFC_SCAN_RESULT);
            }
            operationMode = extras.getString(OPERATION_MODE);
        }

        // Admitting, printing and pairing all use this event id, so it is read before any of them
        // can run.
        eventId = App.mainManager.getCompanyManager().getCurrentEventManager().getIdentifier();

        // On the barcode path the views are found before the check starts, because its result
        // arrives later and draws into them. On the NFC path the stored result is drawn at once,
        // after the same setup.
        if (nfcScanResult == null) {
            setupTicketCheckView();
            checkTicket();
        } else {
            admitResult = nfcScanResult.getAdmitResult();
            // A tag scan that already admitted the ticket is also recorded through the event
            // manager. No completion is passed, so nothing closes the activity when that admission
            // finishes.
            if (admitResult == NfcAdmitBarcodeResult.ADMITTED) {
                admitTicket(null);
            }
            setupTicketCheckView();
            onCheckResultReady(nfcScanResult.getTicketCheckResult());
        }
    }

    /**
     * Runs from onCheckResultReady, after customerId and customerName are set from the check
     * result, because PairingManager takes those values when it is built. Tags from the built-in
     * reader and the external reader both go to startWithTag.
     */
    private void configureNfcManager() {
        pairingManager = new PairingManager(this, eventId, barcode, customerId, customerName, operationMode);
        nfcManager.setNfcDelegate(new NfcDelegate() {
            @Override
            public void tagDetected(NfcTag nfcTag) {
                startWithTag(nfcTag);
            }
        });
        externalDelegate = new NfcDelegate() {
            @Override
            public void tagDetected(NfcTag nfcTag) {
                startWithTag(nfcTag);
            }
        };
        App.getInstance().externalNfcReader.setNfcDelegate(externalDelegate);
    }

    /**
     * pairEnabled is checked first, so in pairing mode a tap always starts pairing. Otherwise, if
     * a tap-to-admit is pending, the tap only closes the prompt. When neither flag is set the tag
     * is ignored.
     */
    private void startWithTag(NfcTag nfcTag) {
        if (pairEnabled) {
            Log.d("NFC", "ticket check nfc detected");
            pairingManager.startPairing(nfcTag);
        } else if (admitNfcEnabled) {
            dismissTapToAdmitAlert();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The NFC manager is hooked up again on every resume, but only while scanning is enabled.
        if (App.mainManager.scanNfcEnabled()) {
            nfcManager.onCreate(this);
            nfcManager.onResume();
        }

        Log.e("nfc-log", "onResume ticketCheckActivity");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clears the shared checking flag on the main manager whenever this screen leaves the
        // foreground.
        App.mainManager.ticketCheckingInProgress = false;
        nfcManager.onPause();
        Log.d("ticketresult", "false");
    }

    /**
     * Shows a fixed English message; completion runs only when OK is pressed.
     */
    public void showAlertInvalidBarcode(final Runnable completion) {
        String description = "Ticket is invalid";
        showAlert(description, completion);
    }

    private void showAlert(String description) {
        showAlert(description, null);
    }

    /**
     * The dialog cannot be dismissed with back or an outside touch, so Cancel is the only way out,
     * and completion runs from it. The dialog is kept so that hideNfcTapAgainAlert can close it
     * from outside.
     */
    public void showAlertOperationFailedTapNfcAgain(final Runnable completion) {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (completion != null) {
                    completion.run();
                }
            }
        };

        String description = App.getContext().getString(R.string.operation_failed_when_pairing);

        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setMessage(description).setNegativeButton(App.getContext().getString(R.string.cancel), listener);
        // Create the AlertDialog object
        AlertDialog dialog = dialogBuilder.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        nfcTapAgainAlert = new WeakReference<>(dialog);
        dialog.show();
    }

    /**
     * Each call replaces progressDialog, so dismissPairingInProgressDialog only closes the most
     * recent one.
     */
    public void showPairingInProgressDialog(String message) {
        progressDialog = ProgressDialog.show(TicketCheckActivity.this, "", message);
    }

    public void dismissPairingInProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Like the other alerts here, it cannot be cancelled, so completion, if given, always runs
     * through the OK button.
     */
    public void showAlert(String description, final Runnable completion) {

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (completion != null) {
                    completion.run();
                }
            }
        };

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setMessage(description).setPositiveButton(App.getContext().getString(R.string.ok), listener);
        AlertDialog dialog = dialogBuilder.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    // Pair options
    public void confirmPairingAgain(final Runnable pair, final Runnable cancel) {
        String message = getString(R.string.pair_again);

        DialogInterface.OnClickListener confirm = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                pair.run();
            }
        };

        DialogInterface.OnClickListener cancelled = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                cancel.run();
            }
        };

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setMessage(message).setPositiveButton(App.getContext().getString(R.string.ok), confirm).setNegativeButton(R.string.cancel, cancelled);

        AlertDialog dialog = dialogBuilder.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * The positive button runs pairAndAdmit and the negative button runs pairOnly. There is no
     * plain cancel, so one of the two always runs.
     */
    public void confirmPairing(final Runnable pairOnly, final Runnable pairAndAdmit) {
        String message = getString(R.string.pair_and_admit_question);

        DialogInterface.OnClickListener cancelled = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                pairOnly.run();
            }
        };

        DialogInterface.OnClickListener confirm = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                pairAndAdmit.run();
            }
        };

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setMessage(message).setPositiveButton(R.string.pair_and_admit, confirm).setNegativeButton(R.string.pair_only, cancelled);

        AlertDialog dialog = dialogBuilder.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

    }

    /**
     * sameNfcCard picks the message for pairing again with the same card; otherwise the general
     * pair-again text is used. Both runnables must be non-null.
     */
    public void confirmPairingAgainWithCredits(final Runnable confirmRunnable, final Runnable cancelRunnable, boolean sameNfcCard) {

        String message;
        if (sameNfcCard) {
            message = getString(R.string.pair_again_same_nfc_card);
        } else {
            message = getString(R.string.pair_again);
        }

        DialogInterface.OnClickListener confirm = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                confirmRunnable.run();
            }
        };
        DialogInterface.OnClickListener cancel = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                cancelRunnable.run();
            }
        };

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setMessage(message).setPositiveButton(App.getContext().getString(R.string.ok), confirm)
                .setNegativeButton(R.string.cancel, cancel);

        AlertDialog dialog = dialogBuilder.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    public void shouldOverridePreviousCustomer(String previousCustomerName, double currentBalance, String newCustomerName, final Runnable continueRunnable, final Runnable cancelRunnable) {
        // The format string comes from resources and receives, in order, the previous name, the
        // balance as a double and the new name.
        String message = String.format(getString(R.string.override_previous_customer), previousCustomerName, currentBalance, newCustomerName);
        showAlertWithTwoChoices(message, continueRunnable, cancelRunnable);
    }

    public void showAlertInternetConnectionFailed(final Runnable retryRunnable, final Runnable cancelRunnable) {
        String message = "Make sure you have Internet Connection and tap retry.";
        showAlertWithTwoChoices(message, retryRunnable, cancelRunnable, App.getContext().getString(R.string.retry), App.getContext().getString(R.string.cancel));
    }

    protected void showAlertWithTwoChoices(String message, final Runnable continueRunnable, final Runnable cancelRunnable) {
        showAlertWithTwoChoices(message, continueRunnable, cancelRunnable, getString(R.string.ok), getString(R.string.cancel));
    }

    /**
     * Every two-choice prompt ends here: the positive button runs continueRunnable and the
     * negative button runs cancelRunnable. The dialog cannot be cancelled, so one of the two
     * always runs.
     */
    protected void showAlertWithTwoChoices(String message, final Runnable continueRunnable, final Runnable cancelRunnable, String continueButtonTitle, String cancelButtonTitle) {
        DialogInterface.OnClickListener confirm = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                continueRunnable.run();
            }
        };
        DialogInterface.OnClickListener cancel = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                cancelRunnable.run();
            }
        };

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setMessage(message).setPositiveButton(continueButtonTitle, confirm).setNegativeButton(cancelButtonTitle, cancel);

        AlertDialog dialog = dialogBuilder.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Cancel has no listener, so it only closes the prompt and nothing else happens. The dialog is
     * kept so that a tag tap can close it through dismissTapToAdmitAlert.
     */
    protected void showTapToAdmitAlert() {
        String description = App.getContext().getString(R.string.tap_nfc_tag_to_admit);

        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setMessage(description).setNegativeButton(App.getContext().getString(R.string.cancel), null);
        // Create the AlertDialog object
        AlertDialog dialog = dialogBuilder.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        nfcTapToAdmitAlert = new WeakReference<>(dialog);
        dialog.show();
    }

    /**
     * Does nothing if the prompt was never shown, was already closed or has been collected.
     */
    public void dismissTapToAdmitAlert() {
        AlertDialog dialog = nfcTapToAdmitAlert.get();
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /* View Setup */

    private void setupTicketCheckView() {
        ticketCheckView = findViewById(R.id.ticketCheckView);
        topBar = findViewById(R.id.topBar);
        labelTopBar = (TextView) findViewById(R.id.labelTopBar);
        iconTopBar = (ImageView) findViewById(R.id.iconTopBar);
        admitButtonsGroup = findViewById(R.id.admitButtonsGroup);
        inactiveTicketTypeView = findViewById(R.id.inactiveTicketTypeView);
        justAdmittedView = findViewById(R.id.justAdmittedView);
        pairMessageView = findViewById(R.id.pairMessageView);
        admitTicketButton = (Button) findViewById(R.id.admitTicketButton);
        admitOrderButton = (Button) findViewById(R.id.admitOrderButton);
        printButton = findViewById(R.id.printButton);
        cancelButton = (Button) findViewById(R.id.cancelButton);

        admitTicketButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                admitTicketTapped();
            }
        });

        admitOrderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                admitOrder(closeTicketCheckViewRunnable);
            }
        });

        // Comes from preferences here, but onCheckResultReady forces it to false whenever tag data
        // is present.
        admitOrderButtonVisible = App.getPreferences().getAdmitOrderEnabled();

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeTicketCheckView();
            }
        });

        printButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                print(closeTicketCheckViewRunnable);
            }
        });

        recyclerView = (RecyclerView) findViewById(R.id.ticketData);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        List<TicketDataEntry> items = new ArrayList<>();
        adapter = new TicketCheckAdapter(items);
        recyclerView.setAdapter(adapter);
    }

    /**
     * With tag data, the admission is sent without a completion, the tap prompt opens and
     * admitNfcEnabled is set, so the screen stays open until a tag is tapped. Without tag data,
     * the screen closes once the admission succeeds.
     */
    private void admitTicketTapped() {
        if (nfcData != null) {
            admitTicket(null);
            showTapToAdmitAlert();
            admitNfcEnabled = true;
        } else {
            admitTicket(closeTicketCheckViewRunnable);
        }
    }

    /**
     * When tag data exists, the customer name and id are taken from the tag, not from the check
     * result. They are packed with the tag's ticket for this barcode and sent along with the
     * admission.
     */
    public void admitTicket(final Runnable completion) {

        NfcTicketForDatabase nfcTicket = null;
        if (nfcData != null) {
            String customerName = nfcData.getName();
            String customerId = nfcData.getCustomerId();
            nfcTicket = new NfcTicketForDatabase(nfcData.getTicketWithBarcode(barcode), eventId, customerId, customerName);
        }
        App.mainManager.getCompanyManager().getCurrentEventManager().admitTicketWithBarcode(barcode, nfcTicket, new Completion<TicketAdmissionResult>() {
            @Override
            public void run(TicketAdmissionResult admissionResult) {
                onAdmitTicketCompletedWithResult(admissionResult, completion);
            }
        });
    }

    /**
     * Asks for confirmation before admitting the whole order. The count is ticketsLeftInOrder: for
     * an order of 5 with 2 scanned, it reads "admit 3 tickets". Only the positive button sends the
     * request by transactionId; Cancel only closes the dialog.
     */
    private void admitOrder(final Runnable completion) {
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
                App.mainManager.getCompanyManager().getCurrentEventManager().admitOrderWithTransactionId(transactionId, new Completion<TicketAdmissionResult>() {
                    @Override
                    public void run(TicketAdmissionResult ticketAdmissionResult) {
                        onAdmitOrderCompletedWithResult(ticketAdmissionResult, completion);
                    }
                });
            }
        };

        DialogInterface.OnClickListener onCancelClickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {

            }
        };

        String tapDataFormat = "Are you sure you want to admit %d tickets?";
        String message = String.format(tapDataFormat, ticketsLeftInOrder);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(App.getContext().getString(R.string.admit_order_confirmation), onClickListener)
                .setNegativeButton(R.string.cancel, onCancelClickListener);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Only SUCCESS prints, when a printer is enabled, and runs the completion. Any other status
     * does neither, so the screen stays open.
     */
    private void onAdmitTicketCompletedWithResult(TicketAdmissionResult ticketAdmissionResult, Runnable completion) {
        if (ticketAdmissionResult.getStatus() == TicketAdmissionStatus.SUCCESS) {
            if (App.mainManager.getPrinterManager().isPrinterEnabled()) {
                App.mainManager.getPrinterManager().printTicketWithData(printableData);

            }
            if (completion != null) {
                completion.run();
            }
        }
    }

    /**
     * On success every ticket in the order result is printed, not only the one scanned.
     */
    private void onAdmitOrderCompletedWithResult(TicketAdmissionResult ticketAdmissionResult, Runnable completion) {
        if (ticketAdmissionResult.getStatus() == TicketAdmissionStatus.SUCCESS) {


            if (App.mainManager.getPrinterManager().isPrinterEnabled()) {

                App.mainManager.getPrinterManager().printTickets(ticketAdmissionResult.getTicketsPrintableData());

            }
            if (completion != null) {
                completion.run();
            }
        }
    }

    /**
     * Prints without checking the printer flag. The print button is only made visible when the
     * printer is enabled.
     */
    private void print(Runnable completion) {
        App.mainManager.getPrinterManager().printTicketWithData(printableData);
        if (completion != null) {
            completion.run();
        }
    }

    /* Ticket Check */

    private void checkTicket() {
        EventManager eventManager = App.mainManager.getCompanyManager().getCurrentEventManager();
        if (barcode != null) {
            eventManager.checkTicketWithBarcode(barcode, new Completion<TicketCheckResult>() {
                @Override
                public void run(final TicketCheckResult checkResult) {
                    App.getInstance().runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            Log.d("ticket checked", checkResult.toString());
                            onCheckResultReady(checkResult);
                        }
                    });
                }
            });
        } else if (nfcId != null) {
            eventManager.checkTicketWithNfcId(nfcId, new Completion<TicketCheckResult>() {
                @Override
                public void run(final TicketCheckResult checkResult) {
                    App.getInstance().runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            Log.d("ticket checked", checkResult.toString());
                            // A check by NFC id supplies the barcode, and the later admit, pair
                            // and tag lookups depend on it.
                            barcode = checkResult.getBarcode();
                            onCheckResultReady(checkResult);
                        }
                    });
                }
            });
        }
    }







    /**
     * Stores the result in the fields that later admit, order, print and pairing actions read.
     */
    private void onCheckResultReady(TicketCheckResult checkResult) {
        ticketCheckStatus = checkResult.getStatus();
        customerId = checkResult.getCustomerId();
        customerName = checkResult.getCustomerName();
        ticketData = checkResult.getDataEntries();
        active = checkResult.getTicketTypeActive();
        transactionId = checkResult.getTransactionId();
        // Tickets still to admit in the order. For 4 in the order with 1 scanned this gives 3, the
        // number shown by admitOrder.
        ticketsLeftInOrder = checkResult.getTicketsInOrderCount() - checkResult.getTicketsInOrderScanned();
        printableData = checkResult.getPrintableData();

        // A null list becomes an empty one, so the adapter always gets a list.
        if (ticketData == null) {
            ticketData = new ArrayList<>();
        }

        //compare with nfc

        if (nfcData != null) {
            admitOrderButtonVisible = false;
            TicketCheckStatus nfcStatus = nfcData.getTicketCheckStatusWithBarcode(barcode);
            // For example, a tag that reads ALREADY_SCANNED right after an NFC scan admitted the
            // ticket is shown as VALID, not as a repeat.
            if (nfcStatus == TicketCheckStatus.ALREADY_SCANNED && admitResult == NfcAdmitBarcodeResult.ADMITTED) {
                // Admitted through the NFC scan result counts as valid
                nfcStatus = TicketCheckStatus.VALID;
            }
            if (ticketCheckStatus == TicketCheckStatus.INVALID) {
                ticketCheckStatus = nfcStatus;
                // When the tag rescues a ticket the server rejected, the customer, data rows and
                // printable data are rebuilt from the tag, and the ticket type is treated as
                // active.
                if (ticketCheckStatus != TicketCheckStatus.INVALID) {
                    customerId = nfcData.getCustomerId();
                    ticketData = checkResult.getDataEntriesWithNfcData(nfcId, nfcData.getName(), nfcData.getCustomerId(), barcode);
                    active = true;
                    // printableData
                    boolean showCustomerId = App.getPreferences().getShowCustomerIdEnabled();
                    String eventName = "";
                    // Any failure while reading the event name leaves it empty, and printing still
                    // gets the other fields.
                    try {
                        eventName = App.mainManager.getUserManager().getCurrentCompanyManager().getCurrentEventManager().getEventTimestamped().getName();
                    } catch (Exception e) {};
                    printableData = new TicketPrintableData(barcode, eventName, nfcData.getName(), nfcData.getCustomerId(), showCustomerId);
                }
            } else if (ticketCheckStatus == TicketCheckStatus.VALID || ticketCheckStatus == TicketCheckStatus.ALREADY_SCANNED) {
                if (nfcStatus != TicketCheckStatus.INVALID) {
                    ticketCheckStatus = nfcStatus;
                }
            }
        }

        // Must come after customerId and customerName are set above.
        configureNfcManager();

        // Show UI
        showTicketCheckView();

    }

    /* View Controller Logic */



    private void setupTicketTopBar() {
        String label;
        int textColor;
        int backgroundColor;
        int iconId;
        boolean shouldShowAdmitButton = false;
        boolean shouldShowPrintButton = false;
        boolean shouldHideInactiveTicketTypeMessage = true;
        boolean shouldShowAdmittedMessage = false;
        switch (ticketCheckStatus) {
            case VALID:
                label = "Ticket Valid";
                textColor = R.color.valid;
                backgroundColor = R.color.validDark;
                iconId = R.drawable.icon_valid_white;
                // An active VALID ticket shows the admit buttons when it has no tag data. With tag
                // data it shows the admitted message instead, since the tag path admits through a
                // tap. An inactive type plays the invalid effects and shows the inactive message.
                if (active) {
                    if (nfcData == null) {
                        shouldShowAdmitButton = true;
                    } else {
                        shouldShowAdmitButton = false;
                        shouldShowAdmittedMessage = true;
                    }
                    playEffectsValid();
                } else {
                    shouldHideInactiveTicketTypeMessage = false;
                    playEffectsInvalid();
                }
                shouldShowPrintButton = App.mainManager.getPrinterManager().isPrinterEnabled();
                break;
            case ALREADY_SCANNED:
                label = "Already Scanned";
                textColor = R.color.warning;
                backgroundColor = R.color.warningDark;
                shouldShowPrintButton = App.mainManager.getPrinterManager().isPrinterEnabled();
                iconId = R.drawable.icon_warning_white;
                playEffectsInvalid();
                break;
            case NOT_YET_VALID:
                label = "Not Yet Valid";
                textColor = R.color.warning;
                backgroundColor = R.color.warningDark;
                iconId = R.drawable.icon_warning_white;
                playEffectsInvalid();
                break;
            case NO_LONGER_VALID:
                label = "No Longer Valid";
                textColor = R.color.warning;
                backgroundColor = R.color.warningDark;
                iconId = R.drawable.icon_warning_white;
                playEffectsInvalid();
                break;
            case INVALID:
                label = "Ticket Invalid";
                textColor = R.color.wrong;
                backgroundColor = R.color.wrongDark;
                iconId = R.drawable.icon_warning_white;
                playEffectsInvalid();
                break;
            default:
                label = "Checking ...";
                iconId = R.drawable.icon_warning_white;
                textColor = R.color.mainText;
                backgroundColor = R.color.grayLight;
                break;
        }

        // Pairing turns on only for an active ticket that is VALID or ALREADY_SCANNED in one of
        // the two pairing modes, and it hides the admit buttons. For example, an active
        // ALREADY_SCANNED ticket in pair-with-credits shows the pairing message, and taps then go
        // to pairing.
        boolean isPairingMode = operationMode.equals(OPERATION_MODE_PAIR_NO_CREDITS) || operationMode.equals(OPERATION_MODE_PAIR_WITH_CREDITS);
        boolean isValid = ticketCheckStatus == TicketCheckStatus.VALID || ticketCheckStatus == TicketCheckStatus.ALREADY_SCANNED;
        if ((active && isPairingMode && isValid)) {
            pairEnabled = true;
            shouldShowAdmitButton = false;
        } else {
            pairEnabled = false;
        }

        // Any inactive ticket that is not already INVALID is redrawn as Ticket Invalid with the
        // inactive message. The print button choice made above is left unchanged.
        if (!active && ticketCheckStatus != TicketCheckStatus.INVALID) {
            label = "Ticket Invalid";
            textColor = R.color.wrong;
            backgroundColor = R.color.wrongDark;
            iconId = R.drawable.icon_warning_white;
            shouldHideInactiveTicketTypeMessage = false;
        }

        // The switch chose colour resource ids, so they are turned into colour values here before
        // they are applied.
        int topBarBackgroundColor = ContextCompat.getColor(App.getContext(), textColor);
        setStatusBarColor(backgroundColor);
        topBar.setBackgroundColor(topBarBackgroundColor);
        labelTopBar.setText(label);
        Drawable iconDrawable = ResourcesCompat.getDrawable(getResources(), iconId, null);
        iconTopBar.setImageDrawable(iconDrawable);
        admitButtonsGroup.setVisibility(shouldShowAdmitButton ? View.VISIBLE : View.GONE);
        admitOrderButton.setVisibility(admitOrderButtonVisible ? View.VISIBLE : View.GONE);
        justAdmittedView.setVisibility(shouldShowAdmittedMessage ? View.VISIBLE : View.GONE);
        pairMessageView.setVisibility(pairEnabled ? View.VISIBLE : View.GONE);
        inactiveTicketTypeView.setVisibility(shouldHideInactiveTicketTypeMessage ? View.GONE : View.VISIBLE);
        printButton.setVisibility(shouldShowPrintButton ? View.VISIBLE : View.GONE);
    }

    /**
     * Only API 21 and later can colour the status bar; on older versions the call changes nothing.
     */
    private void setStatusBarColor(int colorId) {
        // Statusbar
        Window window = getWindow();
        int version = Build.VERSION.SDK_INT;
        if (version >= 21) {
            // clear FLAG_TRANSLUCENT_STATUS flag:
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // finally change the color
            int statusBarColor = ContextCompat.getColor(this, colorId);
            window.setStatusBarColor(statusBarColor);
        }
    }

    /**
     * Replaces the adapter's items with the current ticketData and redraws the whole list.
     */
    private void updateTicketDataTable() {
        adapter.setItems(ticketData);
        adapter.notifyDataSetChanged();
    }

    /**
     * Passed as the completion for admit, order admit and print, so the screen closes once any of
     * these succeeds.
     */
    public final Runnable closeTicketCheckViewRunnable = new Runnable() {
        @Override
        public void run() {
            closeTicketCheckView();
        }
    };

    /* Sound and vibration */

    private void playEffectsValid() {
        playEffects(new long[]{0, 300}, R.raw.valid_sound);
    }

    /**
     * Two 300 ms pulses with a 300 ms gap between them, so a failed check feels different from a
     * valid one.
     */
    private void playEffectsInvalid() {
        playEffects(new long[]{0, 300, 300, 300}, R.raw.invalid_sound);
    }

    /**
     * Any exception from the vibrator or the sound player is caught and dropped, so feedback never
     * stops the result from being drawn.
     */
    private void playEffects(long[] pattern, int resId) {
        try {
            Vibrator v = (Vibrator) App.getContext().getSystemService(VIBRATOR_SERVICE);
            if (v.hasVibrator()) {
                v.vibrate(pattern, -1);
            }
            App.getInstance().getSoundPoolPlayer().playShortResource(resId);
        } catch (Exception e) {}
    }

    /* Views Management */

    private void showTicketCheckView() {
        ticketCheckViewVisibility(true);
        setupTicketTopBar();
        updateTicketDataTable();
    }

    private void ticketCheckViewVisibility(boolean visible) {
        ticketCheckView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void closeTicketCheckView() {
        finish();
    }


    /**
     * Passes the status to the success screen under its key and finishes this screen, so back does
     * not return to it.
     */
    public void showPairingSuccess(PairingSuccessStatus status) {
        Intent i = new Intent(this, PairingSuccessActivity.class);
        i.putExtra("PairingSuccessActivity.pairingStatus", status);
        startActivity(i);
        finish();
    }

    /**
     * Every new intent goes to nfcManager before the default handling.
     */
    @Override
    public void onNewIntent(Intent intent) {
        this.nfcManager.onNewIntent(intent);
        Log.d("NFC-log","intent");
        super.onNewIntent(intent);
    }

    /**
     * Closes the tap-again alert shown by showAlertOperationFailedTapNfcAgain, if it is still
     * showing.
     */
    public void hideNfcTapAgainAlert() {
        AlertDialog dialog = nfcTapAgainAlert.get();
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
