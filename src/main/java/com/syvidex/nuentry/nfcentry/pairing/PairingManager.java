/*
 * Pairs a ticket barcode with a tapped NFC tag for the ticket-check screen, in one of two modes
 * chosen by operationMode. In "pair-no-credits" mode it sends only the tag id to the server and
 * reacts to the returned status. Any other mode runs a staged flow: read the tag, optionally cash
 * out a previous customer's credits, pair on the server, write customer, credits, a new
 * transaction id and the ticket to the tag, then confirm the pair. Each stage stores the next step
 * in pendingOperation and runs it through retryPendingOperation, so dialogs, network callbacks and
 * a fresh NFC tap can resume at the step that failed. The pairingInProgress and
 * pendingOperationRetryOnNfcTap flags guard re-entry and are cleared in pairingFinished; every
 * callback re-reads the weakly held activity and skips its UI work when it is gone.
 */
package com.syvidex.nuentry.nfcentry.pairing;

import android.util.Log;

import com.syvidex.nuentry.App;
import com.syvidex.nuentry.R;
import com.syvidex.nuentry.TicketCheckActivity;
import com.syvidex.nuentry.TimeHelper;
import com.syvidex.nuentry.controllers.company.CompanyManager;
import com.syvidex.nuentry.controllers.network.api.ticket.Ticket;
import com.syvidex.nuentry.controllers.network.api.ticket.TicketPairingResponse;
import com.syvidex.nuentry.controllers.network.api.ticket.TicketPairingWithCreditsResponse;
import com.syvidex.nuentry.controllers.network.api.transaction.LocalApiTransaction;
import com.syvidex.nuentry.controllers.network.api.transaction.UploadTransactionResponse;
import com.syvidex.nuentry.helpers.Completion;
import com.syvidex.nuentry.nfc.NfcCustomer;
import com.syvidex.nuentry.nfc.NfcTag;
import com.syvidex.nuentry.nfc.NfcTicket;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class PairingManager {

    /**
     * Held weakly so a pending network callback does not keep a closed activity alive; each step
     * fetches it again and skips its UI work when it has been cleared.
     */
    private final WeakReference<TicketCheckActivity> delegateWeak;

    private String eventId;
    private String barcode;
    private String customerId;
    private String customerName;
    /**
     * Only "pair-no-credits" selects the server-only flow; any other value runs the credits flow,
     * and a null value would throw in startPairing.
     */
    private String operationMode;

    public PairingManager(TicketCheckActivity delegate, String eventId, String barcode, String customerId, String customerName, String operationMode) {
        this.delegateWeak = new WeakReference<>(delegate);
        this.eventId = eventId;
        this.barcode = barcode;
        this.customerId = customerId;
        this.customerName = customerName;
        this.operationMode = operationMode;
    }

    /**
     * Set by startPairing and cleared in pairingFinished; while true, further taps are ignored
     * unless a tag retry is awaited.
     */
    private boolean pairingInProgress = false;
    /**
     * Set when reading or writing the tag throws; the next tap then swaps in the new tag and
     * reruns the stored step instead of starting over.
     */
    private boolean pendingOperationRetryOnNfcTap = false;

    /**
     * Entry point for every NFC tap on the ticket-check screen, whether it starts a new pairing or
     * resumes a failed tag step.
     */
    public void startPairing(final NfcTag tag) {
        TicketCheckActivity delegate = delegateWeak.get();
        if (delegate != null) {
            // A tap during a running pairing only counts when a tag step failed; otherwise it is
            // dropped so one pairing never runs twice.
            if (pairingInProgress) {
                if (pendingOperationRetryOnNfcTap) {
                    delegate.hideNfcTapAgainAlert();
                    pendingOperationRetryOnNfcTap = false;
                    // The retried step reads this.tag, so it must point at the newly tapped tag
                    // before the pending step runs again.
                    PairingManager.this.tag = tag;
                    retryPendingOperation();
                }
                return;
            }
            pairingInProgress = true;
            pendingOperationRetryOnNfcTap = false;

            this.tag = tag;

            if(operationMode.equals("pair-no-credits")) {
                delegate.showPairingInProgressDialog(App.getContext().getString(R.string.pairing_in_progress));
                // First attempt never ignores an earlier pairing; the server's
                // "barcode-already-paired" answer lets the user repeat it with true.
                pairNoCredits(false);
            }
            else {
                delegate.showPairingInProgressDialog(App.getContext().getString(R.string.pairing_in_progress_nfc));
                pairWithCreditsInit();
            }
        }
    }

    /////////// EXTENDED PAIRING START

    // stage 1
    private String nfcId;
    /**
     * Read from the tag in stage 1, or derived from the card id when the tag has none, and sent
     * with the server pair and confirm calls.
     */
    private String transactionId;

    /**
     * Customer found on the tag in stage 1, or the one written in stage 4b; its name is shown on
     * success.
     */
    private NfcCustomer nfcCustomer;
    /**
     * Balance read from the tag in stage 1; after a successful write it holds the new balance
     * shown on success.
     */
    private double credits;

    // stage 2
    private TicketPairingWithCreditsResponse serverResponse;

    // stage 3
    private int admitted = 0;

    //////// Pairing steps

    private Runnable pendingOperation;

    /**
     * Storing the step before running it means any later retry, from a dialog button or a new tap,
     * reruns exactly this step.
     */
    private void proceedToNextStep(Runnable nextStep) {
        pendingOperation = nextStep;
        retryPendingOperation();
    }

    /**
     * Passed to alerts as their dismiss or cancel action, so closing an alert ends the pairing and
     * resets the flags.
     */
    private Runnable pairingFinishedRunnable = new Runnable() {
        @Override
        public void run() {
            pairingFinished();
        }
    };

    /**
     * Passed to dialogs as their confirm or retry action; it reruns whatever step is stored at
     * that moment.
     */
    private Runnable retryPendingOperationRunnable = new Runnable() {
        @Override
        public void run() {
            retryPendingOperation();
        }
    };

    // initialize pending operations with tapping tag
    private void pairWithCreditsInit() {
        // Stage 1 is wrapped as the pending step so a failed tag read can be repeated on the next
        // tap.
        proceedToNextStep(new Runnable() {
            @Override
            public void run() {
                pairWithCredits1();
            }
        });
    }

    // 1 Read tag

    private NfcTag tag;

    /**
     * Stage 1 reads id, transaction id, customer and credits from the tag; the tag is left
     * connected here and connected again before writing in 4b.
     */
    protected  void pairWithCredits1() {
        final NfcTag tag = this.tag;
        try {
            tag.connect();
            tag.personalize();
            nfcId = tag.getIdWhileConnected();
            transactionId = tag.getTransactionId();
            // A missing transaction id marks a tag with no prior state, so customer and credits
            // are only read when one exists.
            if (transactionId != null) {
                nfcCustomer = tag.getCustomer();
                credits = tag.getCredits();
            }
            else {
                // tag has no transaction yet - start from a fresh state
                transactionId = generateFirstTransactionIdForCardId(nfcId);
                nfcCustomer = null;
                credits = 0;
            };
            // Only reached when every tag call succeeded; any throw above leaves stage 1 as the
            // pending step.
            proceedToNextStep(pairWithCredits2Runnable);
        }
        catch (Throwable exception) {
            Log.e("nfc-log", "exception", exception);
            // The pending step stays stage 1, so the next tap re-reads the new tag; dismissing the
            // alert ends the pairing instead.
            pendingOperationRetryOnNfcTap = true;
            TicketCheckActivity delegate = delegateWeak.get();
            if (delegate != null) {
                delegate.showAlertOperationFailedTapNfcAgain(pairingFinishedRunnable);
            }
        }
    }

    Runnable pairWithCredits2Runnable = new Runnable() {
        @Override
        public void run() {
            pairWithCredits2();
        }
    };

    /**
     * True only when the tag holds a customer whose id differs from the ticket's customer; a fresh
     * tag gives false.
     */
    private boolean isOverridingPreviousCustomer() {
        return nfcCustomer != null && !nfcCustomer.getId().equals(customerId);
    }

    /**
     * Counterpart of isOverridingPreviousCustomer; both are false when the tag had no customer.
     */
    private boolean isPairingForTheSameCustomer() {
        return nfcCustomer != null && nfcCustomer.getId().equals(customerId);
    }

    /**
     * Stage 2 defaults to server pairing; it switches to the cash-out step only when the tag
     * belongs to another customer, and then waits for the user's choice before running it.
     */
    private void pairWithCredits2() {
        pendingOperation = pairWithCredits3Runnable;
        TicketCheckActivity delegate = delegateWeak.get();
        if (delegate != null) {
            if (isOverridingPreviousCustomer()) {
                pendingOperation = pairWithCredits2aRunnable;
                // Confirming runs the stored cash-out step through retryPendingOperationRunnable;
                // cancelling ends the pairing without touching the tag.
                delegate.shouldOverridePreviousCustomer(nfcCustomer.getName(), credits, customerName, retryPendingOperationRunnable, pairingFinishedRunnable);
            }
            else {
                retryPendingOperation();
            }
        }
    }

    private Runnable pairWithCredits2aRunnable = new Runnable() {
        @Override
        public void run() {
            pairWithCredits2a();
        }
    };

    /**
     * Uploads a single cashout transaction, with a random id, for the previous customer's whole
     * balance read from the tag; for example, a tag holding 12.5 credits for another customer
     * produces a 12.5 cashout under that customer's id.
     */
    private void pairWithCredits2a() {
        // move credits to company
        CompanyManager companyManager = App.mainManager.getCompanyManager();

        List<LocalApiTransaction> cashoutTransactions = new ArrayList<LocalApiTransaction>();
        cashoutTransactions.add(new LocalApiTransaction(UUID.randomUUID().toString(), nfcCustomer.getId(), new Date(), credits));

        // The request maps the key "cashoutTransactions" to the list built above.
        Map<String, List> uploadTransactionsRequest = new HashMap<String, List>();
        uploadTransactionsRequest.put("cashoutTransactions", cashoutTransactions);

        companyManager.getCompanySessionManager().uploadTransactions(uploadTransactionsRequest, new Completion<UploadTransactionResponse>() {
            @Override
            public void run(UploadTransactionResponse value) {
                TicketCheckActivity delegate = delegateWeak.get();
                if (delegate != null) {
                    // A non-null response moves on to server pairing; a null one ends the pairing
                    // after the alert.
                    if (value != null) {
                        pendingOperation = pairWithCredits3Runnable;
                        retryPendingOperation();
                    }
                    else {
                        // failure connection
                        delegate.showAlert(App.getContext().getString(R.string.connection_failed), pairingFinishedRunnable);
                    }
                }
            }
        });
    }

    // server pairing

    private Runnable pairWithCredits3Runnable = new Runnable() {
        @Override
        public void run() {
            pairWithCredits3();
        }
    };

    /**
     * First server pairing attempt with ignorePrevious false, so the server reports existing
     * pairings as statuses for the user to decide on.
     */
    private void pairWithCredits3() {
        CompanyManager companyManager = App.mainManager.getCompanyManager();
        boolean ignorePrevious = false;

        companyManager.getCompanySessionManager().pairTicketWithCredits(eventId, barcode, nfcId, transactionId, ignorePrevious, new Completion<TicketPairingWithCreditsResponse>() {
            @Override
            public void run(TicketPairingWithCreditsResponse value) {
                TicketCheckActivity delegate = delegateWeak.get();
                if (delegate != null) {
                    // A null response or a null status is treated as a failed connection.
                    if (value != null && value.getStatus() != null)  {
                        String status = value.getStatus();

                        // A status that matches none of these branches is shown as it is and
                        // ends the pairing.
                        if (status.equals("ok")) {
                            // pairing is ok
                            PairingManager.this.serverResponse = value;
                            // The stored response supplies the ticket and credits that stage 4b
                            // writes to the tag.
                            proceedToNextStep(pairWithCredits4aRunnable);
                        } else if (status.equals("barcode-already-paired-with-this-nfc")) {
                            Runnable txConfirmationRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    proceedToNextStep(pairWithCredits3bRunnable);
                                }
                            };

                            // Both already-paired statuses ask the user; confirming repeats the
                            // call with ignorePrevious true in stage 3b, and the last argument
                            // marks the case where the tag is the same one.
                            delegate.confirmPairingAgainWithCredits(txConfirmationRunnable, pairingFinishedRunnable, true);
                        } else if (status.equals("barcode-already-paired")) {
                            Runnable txConfirmationRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    proceedToNextStep(pairWithCredits3bRunnable);
                                }
                            };

                            delegate.confirmPairingAgainWithCredits(txConfirmationRunnable, pairingFinishedRunnable, false);
                        }
                        else if (status.equals("tag-already-used")) {
                            delegate.showAlert(App.getContext().getString(R.string.tag_already_used_for_this_event), pairingFinishedRunnable);
                        }
                        else if (status.equals("invalid-barcode")) {
                            delegate.showAlertInvalidBarcode(pairingFinishedRunnable);
                        }
                        else {
                            delegate.showAlert(status, pairingFinishedRunnable);
                        }
                    } else {
                        delegate.showAlert(App.getContext().getString(R.string.connection_failed), pairingFinishedRunnable);
                    }
                }
            }
        });
    }

    private Runnable pairWithCredits3bRunnable = new Runnable() {
        @Override
        public void run() {
            pairWithCredits3b();
        }
    };

    /**
     * Same server call as stage 3 but with ignorePrevious true, reached only after the user
     * confirmed re-pairing; any status without its own branch is shown as text and ends the
     * pairing.
     */
    private void pairWithCredits3b() {
        CompanyManager companyManager = App.mainManager.getCompanyManager();
        boolean ignorePrevious = true;

        companyManager.getCompanySessionManager().pairTicketWithCredits(eventId, barcode, nfcId, transactionId, ignorePrevious, new Completion<TicketPairingWithCreditsResponse>() {
            @Override
            public void run(TicketPairingWithCreditsResponse value) {
                TicketCheckActivity delegate = delegateWeak.get();
                if (delegate != null) {
                    if (value != null && value.getStatus() != null)  {
                        String status = value.getStatus();

                        if (status.equals("ok")) {
                            // pairing is ok
                            PairingManager.this.serverResponse = value;
                            proceedToNextStep(pairWithCredits4aRunnable);
                        } else if (status.equals("tag-already-used")) {
                            delegate.showAlert(App.getContext().getString(R.string.tag_already_used_for_this_event), pairingFinishedRunnable);
                        }
                        else if (status.equals("invalid-barcode")) {
                            delegate.showAlertInvalidBarcode(pairingFinishedRunnable);
                        }
                        else {
                            delegate.showAlert(status, pairingFinishedRunnable);
                        }
                    } else {
                        delegate.showAlert(App.getContext().getString(R.string.connection_failed), pairingFinishedRunnable);
                    }
                }
            }
        });
    }

    // - write tag (only after server pair)

    protected Runnable pairWithCredits4aRunnable = new Runnable() {
        @Override
        public void run() {
            pairWithCredits4a();
        }
    };

    /**
     * The pair-and-admit preference decides here whether the ticket written to the tag is marked
     * admitted (1) or not (0).
     */
    protected void pairWithCredits4a() {
        // check settings;
        boolean pairAndAdmit = App.getPreferences().isPairAndAdmitEnabled();
        admitted = pairAndAdmit ? 1 : 0;
        proceedToNextStep(pairWithCredits4bRunnable);
    }

    protected Runnable pairWithCredits4bRunnable = new Runnable() {
        @Override
        public void run() {
            pairWithCredits4b();
        }
    };

    /**
     * Stage 4b needs the stored server response from stage 3 or 3b and builds the customer and
     * ticket written to the tag from it.
     */
    protected void pairWithCredits4b() {
        Ticket ticket = serverResponse.getTicket();
        // write customer and ticket credits

        NfcCustomer customer;
        String name = ticket.getStable().getCustomerName();
        String customerId = ticket.getConstant().getCustomerId();
        Date dob = TimeHelper.createDateYearMonthDay(ticket.getStable().getDob());

        // a null customer means the tag already holds this customer and is not rewritten
        customer = new NfcCustomer(customerId, dob, name);

        // write ticket data
        String ticketCode = ticket.getId();
        String ticketTypeId = ticket.getConstant().getTypeId();
        // The ticket on the tag carries the admitted flag from stage 4a and the current time.
        NfcTicket nfcTicket = new NfcTicket(ticketCode, eventId, barcode, admitted, ticketTypeId, new Date());

        double newCredits;
        // Credits add up only for the same customer: a tag holding 5.0 for this customer plus 10.0
        // from the server gets 15.0, while a fresh tag or another customer's tag gets 10.0.
        if (isPairingForTheSameCustomer()) {
            customer = null;
            // same customer - new credits are added to existing
            newCredits = credits + serverResponse.getCredits();
        }
        else {
            newCredits = serverResponse.getCredits();
        }

        try {
            final NfcTag tag = this.tag;
            tag.connect();
            Log.e("nfc-log", "Write started");

            if (customer != null) {
                // writing new customer
                tag.setCustomer(customer);
            }
            // always rewrite credits
            tag.setCredits(newCredits);
            // Every successful write stores a new random transaction id on the tag.
            tag.setTransactionId(generateNewTransactionId());
            tag.setTicket(nfcTicket);
            Log.e("nfc-log", "Write completed");
            tag.close();
            // The fields are updated only after close succeeds, so a failed write leaves them as
            // read and a retry computes the same balance again.
            credits = newCredits;
            if (customer != null) {
                nfcCustomer = customer;
            }

            // Admission happens right after the tag write, before the server confirms the pair;
            // null means no follow-up action.
            if (admitted == 1) {
                TicketCheckActivity delegate = delegateWeak.get();
                if (delegate != null) {
                    delegate.admitTicket(null);
                }
            }

            proceedToNextStep(pairWithCredits5Runnable);
        }
        catch (Throwable exception) {
            Log.e("nfc-log", "exception", exception);
            // The pending step stays 4b, so the next tap rewrites the tag without another server
            // pairing.
            pendingOperationRetryOnNfcTap = true;
            TicketCheckActivity delegate = delegateWeak.get();
            if (delegate != null) {
                delegate.showAlertOperationFailedTapNfcAgain(pairingFinishedRunnable);
            }
        }
    }

    // - confirm pair

    protected Runnable pairWithCredits5Runnable = new Runnable() {
        @Override
        public void run() {
            pairWithCredits5();
        }
    };

    /**
     * Final stage confirms the pairing with the server; a failure offers a retry that reruns only
     * this confirmation, not the tag write.
     */
    protected void pairWithCredits5() {
        CompanyManager companyManager = App.mainManager.getCompanyManager();

        companyManager.getCompanySessionManager().confirmPair(eventId, barcode, nfcId, transactionId, new Completion<TicketPairingResponse>() {
            @Override
            public void run(TicketPairingResponse value) {
                TicketCheckActivity delegate = delegateWeak.get();

                if (delegate != null) {
                    if (value != null && "ok".equals(value.getStatus())) {
                        // Flags are reset and the progress dialog dismissed before the success
                        // screen is shown.
                        pairingFinished();
                        boolean admittedFlag = admitted == 1 ? true : false;
                        // nfcCustomer is either the customer read in stage 1 or the one written in
                        // 4b, so the name matches what the tag now holds.
                        PairingSuccessStatus pairingStatus = new PairingSuccessStatus(nfcCustomer.getName(), credits, admittedFlag);
                        delegate.showPairingSuccess(pairingStatus);
                        // success
                    } else {
                        delegate.showAlertInternetConnectionFailed(retryPendingOperationRunnable, pairingFinishedRunnable);
                    }
                }
            }
        });
    }

    /**
     * Runs the stored step; pendingOperation is only set in the credits flow, and the no-credits
     * flow never triggers a tap retry that would reach it.
     */
    protected void retryPendingOperation() {
        pendingOperation.run();
    }

    // Mark - helper functions

    // first transaction id is derived from hashCode(cardId), padded or cut to the suffix length
    private String generateFirstTransactionIdForCardId(String cardId) {
        // Deterministic, so the same card always gets the same first id; with a suffix length of
        // 8, hash 4521 becomes "00004521" and hash -1234567890 is cut to "-1234567".
        String idPrefix = Integer.toString(cardId.hashCode());
        if (idPrefix.length() > NfcTag.transactionIdSuffixLength) {
            idPrefix = idPrefix.substring(0, NfcTag.transactionIdSuffixLength);
        }
        while (idPrefix.length() < NfcTag.transactionIdSuffixLength) {
            idPrefix = "0" + idPrefix;
        }

        return addTransactionPrefix(idPrefix);
    }

    private String generateNewTransactionId() {
        // A dashless UUID has 32 hex characters, so the suffix length must not exceed 32.
        String idPrefix = UUID.randomUUID().toString().replace("-","").substring(0, NfcTag.transactionIdSuffixLength);
        return addTransactionPrefix(idPrefix);
    }


    private String addTransactionPrefix(String idPrefix) {
        // Both generators put the same fixed prefix in front of their suffix.
        return "0XrfZ2" + idPrefix;
    }

    /**
     * Called on every end of a pairing, successful or not, so the next tap can start a fresh one.
     */
    private void pairingFinished() {
        // reset pairing flag
        pendingOperationRetryOnNfcTap = false;
        pairingInProgress = false;
        TicketCheckActivity delegate = delegateWeak.get();
        if (delegate != null) {
            delegate.dismissPairingInProgressDialog();
        }
    }

    /////////// PAIR NO CREDITS START

    protected void pairNoCredits(boolean ignorePreviousWhenSameAsCurrent) {
        // The no-credits flow uses the tag id without connecting and never writes to the tag.
        nfcId = tag.getIdWhileNotConnected();
        CompanyManager companyManager = App.mainManager.getCompanyManager();
        // Read once per call, so the admit decision stays fixed while the server request is
        // pending.
        final boolean admitAfterPairing = App.getPreferences().isPairAndAdmitEnabled();

        companyManager.getCompanySessionManager().pairTicket(eventId, barcode, nfcId, ignorePreviousWhenSameAsCurrent, new Completion<TicketPairingResponse>() {
            @Override
            public void run(TicketPairingResponse value) {

                TicketCheckActivity delegate = delegateWeak.get();
                if (delegate != null) {
                    if (value != null) {
                        String status = value.getStatus();
                        if ("ok".equals(status)) {
                            pairingFinished();
                            String customerName = "";
                            // The name is best effort; a missing ticket or missing ticket parts
                            // leave it empty instead of failing the success path.
                            try {
                                customerName = value.getTicket().getStable().getCustomerName();
                            }
                            catch (Exception ex) { }

                            final PairingSuccessStatus pairingStatus = new PairingSuccessStatus(customerName, value.getCredits(), admitAfterPairing);
                            if (admitAfterPairing) {
                                // When admitting, the success screen is shown only from
                                // admitTicket's completion action, after admission has run.
                                delegate.admitTicket(new Runnable() {
                                    @Override
                                    public void run() {
                                        TicketCheckActivity delegate = delegateWeak.get();
                                        if (delegate != null) {
                                            delegate.showPairingSuccess(pairingStatus);
                                        }
                                    }
                                });
                            }
                            else {
                                delegate.showPairingSuccess(pairingStatus);
                            }
                            // success
                        } else if ("barcode-already-paired-with-this-nfc".equals(status)) {
                            delegate.showAlert("This ticket is already paired with this NFC tag", new Runnable() {
                                @Override
                                public void run() {
                                    pairingFinished();
                                }
                            });
                        } else if ("nfc-already-paired-with-this-customer-and-event".equals(status)) {
                            delegate.showAlert("This NFC tag is already paired with another ticket for this event, that belongs to the same customer", new Runnable() {
                                @Override
                                public void run() {
                                    pairingFinished();
                                }
                            });
                        } else if ("barcode-already-paired".equals(status)) {
                            Runnable txConfirmationRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    // Repeats the request with the same stored tag while
                                    // pairingInProgress stays true, telling the server to ignore
                                    // the earlier pairing.
                                    pairNoCredits(true);
                                }
                            };

                            Runnable cancelRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    pairingFinished();
                                }
                            };
                            delegate.confirmPairingAgain(txConfirmationRunnable, cancelRunnable);
                        } else if ("invalid-barcode".equals(status)) {
                            delegate.showAlertInvalidBarcode(new Runnable() {
                                @Override
                                public void run() {
                                    pairingFinished();
                                }
                            });
                        } else if ("transaction-already-closed".equals(status)) {
                            delegate.showAlert("Transaction already finished", new Runnable() {
                                @Override
                                public void run() {
                                    pairingFinished();
                                }
                            });
                        } else if (status == null) {
                            delegate.showAlert("Connection failed", new Runnable() {
                                @Override
                                public void run() {
                                    pairingFinished();
                                }
                            });
                        } else {
                            // Any other status text is shown as the server sent it and ends the
                            // pairing.
                            delegate.showAlert(status, pairingFinishedRunnable);
                        }
                    }
                    else {
                        delegate.showAlert("Connection failed", new Runnable() {
                            @Override
                            public void run() {
                                pairingFinished();
                            }
                        });
                    }
                }
            }
        });
    }
}
