/*
 * Receives NFC tags from the device reader and an external reader, and turns each tag into a
 * ticket check through App.mainManager. There are two paths. When NFC pairing with credits is
 * enabled, the tag's stored customer and ticket data is read, the barcode for the current event is
 * checked, the admission is written back to the tag, and the full result is passed on. Otherwise
 * only the tag's id is checked. Scans are handled only while the fragment is the visible page. Any
 * failure shows one non-cancelable "tap again" dialog, which is dismissed once a later tap
 * succeeds.
 */
package com.syvidex.nuentry;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syvidex.nuentry.controllers.events.EventManager;
import com.syvidex.nuentry.helpers.Completion;
import com.syvidex.nuentry.models.tickets.check.TicketCheckResult;
import com.syvidex.nuentry.nfc.NfcAdmitBarcodeResult;
import com.syvidex.nuentry.nfc.NfcCustomer;
import com.syvidex.nuentry.nfc.NfcData;
import com.syvidex.nuentry.nfc.NfcDelegate;
import com.syvidex.nuentry.nfc.NfcTag;
import com.syvidex.nuentry.nfc.NfcTicket;
import com.syvidex.nuentry.nfcentry.NfcScanResult;

import java.lang.ref.WeakReference;
import java.util.Date;

public class ScanFragment extends Fragment {
    private NfcDelegate externalDelegate;
    /**
     * Kept so onResume can reapply the same NFC choice that a subclass passed to
     * configureNfcManager.
     */
    private boolean useNfc = true;
    /**
     * Set only by setUserVisibleHint. It gates NFC handling here and barcode handling in
     * ScanFragmentWithCamera.
     */
    protected boolean isScanFragmentVisible = false;
    /**
     * A weak reference, so a dialog that is gone can be collected. It also lets
     * showAlertOperationFailedTapNfcAgain avoid opening a second copy.
     */
    private WeakReference<AlertDialog> nfcTapAgainAlert = new WeakReference<AlertDialog>(null);

    public ScanFragment() {

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_scan, container, false);
        View nfcMessageView = view.findViewById(R.id.nfcMessageView);
        // The NFC prompt is shown only when NFC scanning is enabled.
        nfcMessageView.setVisibility(App.mainManager.scanNfcEnabled() == true ? View.VISIBLE : View.GONE);

        return view;
    }


    @Override
    public void onResume() {
        super.onResume();
        configureNfcManager(useNfc);
    }


    /**
     * Registers this fragment with the activity every time, even when NFC isn't used, so the
     * activity always holds the current scan fragment. The choice of NFC is kept for onResume.
     */
    protected void configureNfcManager(boolean useNfc) {
        this.useNfc = useNfc;
        EventActivity eventActivity = (EventActivity) getActivity();
        eventActivity.setScanFragment(this);

        // With NFC off, neither reader's delegate is changed here.
        if (useNfc) {
            ((EventActivity)getActivity()).nfcManager.setNfcDelegate(new NfcDelegate() {
                @Override
                public void tagDetected(NfcTag tag) {
                    startWithTag(tag);
                }
            });
            // The external reader gets its own delegate, which is kept in a field. Both delegates
            // forward to startWithTag.
            externalDelegate = new NfcDelegate() {
                @Override
                public void tagDetected(NfcTag tag) {
                    startWithTag(tag);
                }
            };
            App.getInstance().externalNfcReader.setNfcDelegate(externalDelegate);
        }
    }

    /**
     * Tags are dropped unless this page is visible and NFC scanning is enabled. Without credits
     * pairing, the check gets only the tag id, with a null barcode and no tag data.
     */
    private void startWithTag(NfcTag tag) {
        if (isScanFragmentVisible && App.mainManager.scanNfcEnabled()) {
            if (App.mainManager.nfcPairingWithCreditsEnabled()) {
                checkTicketAndAdmitWithDataFromNfc(tag);
            } else {
                String nfcUid = tag.getIdWhileNotConnected();
                App.mainManager.checkTicket(null, nfcUid, null, getActivity());
            }
        }
    }

    /**
     * Reads the tag inside one try block. A failure to connect or read, a tag without data, or a
     * throw from the ticket check all end in the tap-again dialog. On success the tag is closed in
     * onCheckResultReady, not here.
     */
    private void checkTicketAndAdmitWithDataFromNfc(NfcTag tag) {
            Log.e("LOG","checkTicketAndAdmit");
        try {
            final NfcTag finalTag = tag;
            tag.connect();

            final String nfcId = tag.getIdWhileConnected();
            NfcCustomer deviceCustomer = tag.getCustomer();
            NfcTicket deviceTicket = tag.getTicket();

            final NfcData nfcData = NfcData.createFromCustomerAndTicket(deviceCustomer, deviceTicket);
            if (nfcData == null) {
                throw new Exception("no data on NFC");
            }

            // If the current event cannot be reached, eventId stays null and that null is passed
            // on to getBarcodeForEventId.
            String eventId = null;
            try {
                eventId = App.mainManager.getUserManager().getCurrentCompanyManager().getCurrentEventManager().getIdentifier();
                Log.e("LOG","eventId:"+eventId);
            } catch (Exception ex1) {

            }

            final String barcode = nfcData.getBarcodeForEventId(eventId);
            Log.e("LOG","barcode:"+barcode);
            EventManager eventManager = App.mainManager.getCompanyManager().getCurrentEventManager();
            final String finalBarcode = barcode;
            // The check result goes through App.getInstance().runOnMain before onCheckResultReady,
            // which writes the tag and touches dialogs.
            eventManager.checkTicketWithBarcode(barcode, new Completion<TicketCheckResult>() {
                @Override
                public void run(final TicketCheckResult checkResult) {
                    App.getInstance().runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            Log.d("ticket checked", checkResult.toString());
                            onCheckResultReady(finalTag, nfcId, nfcData, finalBarcode, checkResult);
                        }
                    });
                }
            });

        } catch (final Throwable exception) {
            Log.e("nfc-log", "exception", exception);

            showAlertOperationFailedTapNfcAgain();
        }
    }

    /**
     * The result defaults to BARCODE_NOT_FOUND. The tag is written only when tag data exists and
     * the check reports the ticket type as active. Either way the tag is closed and the barcode,
     * id, tag data and combined result go to App.mainManager.checkTicket.
     */
    private void onCheckResultReady(NfcTag tag, String nfcId, NfcData nfcData, String barcode, TicketCheckResult checkResult){
        Log.e("LOG","onCheckResultReady in scan");

        try {
            NfcAdmitBarcodeResult admitResult = NfcAdmitBarcodeResult.BARCODE_NOT_FOUND;
            if (nfcData != null && checkResult.getTicketTypeActive()) {
                NfcTicket ticket = nfcData.getTicketWithBarcode(barcode);
                // The result comes from the flag read from the tag before it is updated: 0 means
                // ADMITTED and any other value means ALREADY_ADMITTED.
                admitResult = ticket.getAdmitted() == 0 ?
                        NfcAdmitBarcodeResult.ADMITTED :
                        NfcAdmitBarcodeResult.ALREADY_ADMITTED;

                // Sets the admitted flag to 1 (admitted), so a second tap of an admitted ticket
                // reports ALREADY_ADMITTED and the flag stays set.
                ticket.setAdmitted(1);
                ticket.setModifiedDate(new Date());
                // The updated ticket is written back while the tag is still connected, which is
                // before the close below.
                tag.setTicketAdmitted(ticket);
            }

            tag.close();
            // A successful pass clears any tap-again dialog left from an earlier failed tap.
            dismissNfcTapAgainAlert();

            NfcScanResult r = new NfcScanResult(admitResult, checkResult);

            App.mainManager.checkTicket(barcode, nfcId, nfcData, r, getActivity());
        Log.e("LOG","finished check in scan");
        } catch (Throwable e) {
            Log.e("NFC ERROR", "error", e);
            showAlertOperationFailedTapNfcAgain();
        }
    }

    /**
     * The visibility flag follows the hint the parent gives for this page.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {
            isScanFragmentVisible = true;
        } else {
            isScanFragmentVisible = false;
        }
    }



    /**
     * Returns at once if the previous dialog is still showing, so repeated failures never stack
     * dialogs. The dialog can be closed only with its Cancel button. Any exception while building
     * or showing it is swallowed.
     */
    public void showAlertOperationFailedTapNfcAgain() {
        try {
            AlertDialog nfcNoticeDialog = nfcTapAgainAlert.get();
            if (nfcNoticeDialog != null && nfcNoticeDialog.isShowing()) {
                return;
            }

            String description = App.getContext().getString(R.string.operation_failed_tap_again);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(description)
                    .setNegativeButton(App.getContext().getString(R.string.cancel), null);

            nfcNoticeDialog = builder.create();
            nfcNoticeDialog.setCancelable(false);
            nfcNoticeDialog.setCanceledOnTouchOutside(false);

            nfcTapAgainAlert = new WeakReference<AlertDialog>(nfcNoticeDialog);
            nfcNoticeDialog.show();
        } catch (Exception e) {
        }
    }

    /**
     * Does nothing if no dialog was kept, or if the kept one is already collected or hidden.
     */
    public void dismissNfcTapAgainAlert() {
        AlertDialog nfcNoticeDialog = nfcTapAgainAlert.get();
        if (nfcNoticeDialog != null && nfcNoticeDialog.isShowing()) {
            nfcNoticeDialog.dismiss();
        }
    }
}
