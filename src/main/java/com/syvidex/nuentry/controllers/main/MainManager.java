/*
 * Coordinates app-wide work around the signed-in user. The constructor creates a UserManager, a
 * DatabaseHelpersCache and a PrinterManager, and most methods forward to them; company lookups go
 * through the UserManager's current company. A 401 status signs the user out and, if that
 * succeeds, broadcasts "com.syvidex.user.unauthorised" locally. checkTicket builds the intent for
 * TicketCheckActivity from a barcode, NFC id or NFC data, picks an operation mode from the pairing
 * checks, and starts nothing while ticketCheckingInProgress is set. The event-based feature checks
 * read as disabled when the current event manager cannot be reached.
 */
package com.syvidex.nuentry.controllers.main;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.syvidex.nuentry.App;
import com.syvidex.nuentry.R;
import com.syvidex.nuentry.TicketCheckActivity;
import com.syvidex.nuentry.controllers.company.CompanyDatabaseHelper;
import com.syvidex.nuentry.controllers.company.CompanyManager;
import com.syvidex.nuentry.controllers.database.DatabaseHelpersCache;
import com.syvidex.nuentry.controllers.events.EventManager;
import com.syvidex.nuentry.controllers.login.LoginActivity;
import com.syvidex.nuentry.controllers.user.UserManager;
import com.syvidex.nuentry.models.ServerLocation;
import com.syvidex.nuentry.nfc.NfcData;
import com.syvidex.nuentry.nfcentry.NfcScanResult;
import com.syvidex.nuentry.printer.PrinterManager;

public class MainManager {

    protected boolean loginModalPresented;
    protected UserManager userManager;
    private DatabaseHelpersCache databaseHelpersCache;
    private PrinterManager printerManager;

    /**
     * Set to true when checkTicket starts TicketCheckActivity, and while it is true checkTicket
     * starts nothing; nothing in this class sets it back to false.
     */
    public boolean ticketCheckingInProgress = false;

    public MainManager() {
        userManager = new UserManager();
        databaseHelpersCache = new DatabaseHelpersCache();
        printerManager = new PrinterManager();
    }

    public void signIn(String login, String password, ServerLocation serverLocation, LoginActivity.LoginResultRunnable completion) {
        userManager.signIn(login, password, serverLocation, completion);
    }

    public void informAboutCompanyChange(String companyName) {
        // The localized string serves as a format pattern with the company name as its argument
        // and is shown as a long toast on the application context.
        CharSequence text = String.format(App.getContext().getString(R.string.your_account_is_now_associated), companyName);
        int duration = Toast.LENGTH_LONG;
        Toast toast = Toast.makeText(App.getContext(), text, duration);
        toast.show();
    }

    public boolean isLoginModalPresented() {
        return loginModalPresented;
    }

    public void setLoginModalPresented(boolean loginModalPresented) {
        this.loginModalPresented = loginModalPresented;
    }

    /**
     * An existing session returns true at once; otherwise the result is whatever UserManager's
     * automatic sign-in reports.
     */
    public boolean autoSignInUser() {
        if (userManager.isUserSignedIn()) {
            return true;
        } else {
            return userManager.autoSignInUser();
        }
    }

    public CompanyManager getCompanyManager() {
        CompanyManager companyManager = userManager.getCurrentCompanyManager();
        return companyManager;
    }

    public UserManager getUserManager() {
        return userManager;
    }

    /**
     * Handles a 401 (unauthorized) response status by signing the user out.
     */
    public boolean checkForUnauthorised(int statusCode) {
        // Only the exact status 401 triggers sign-out; the return value tells the caller whether
        // the response was handled that way.
        if (statusCode == 401) {
            handleUnauthorisedUser();
            return true;
        }
        return false;
    }

    private void handleUnauthorisedUser() {

        boolean signOutResult = userManager.signOutAndDelete();
        // The broadcast is sent only when signOutAndDelete returns true.
        if (! signOutResult) {
            // user was not login or sign out failed - let's ignore it
        } else {
            // we have signed user out, inform the user by sending notification
            Intent intent = new Intent("com.syvidex.user.unauthorised");
            LocalBroadcastManager.getInstance(App.getContext()).sendBroadcast(intent);

        }
    }

    public void signOut() {
        userManager.signOut();
    }

    public CompanyDatabaseHelper getDatabaseHelper(String databaseFileName) {
        return databaseHelpersCache.getDatabaseHelper(databaseFileName);
    }

    public void connectionIsBack() {
        CompanyManager companyManager = getCompanyManager();
        // With no current company manager there is nothing to notify, so the call is skipped.
        if (companyManager != null) {
            companyManager.onConnectionIsBack();
        }
    }

    public PrinterManager getPrinterManager() {
        return printerManager;
    }

    public void checkTicket(String barcode, String nfcId, NfcData nfcData, Activity activity) {
        // Same as the full overload with no scan result.
        checkTicket(barcode, nfcId, nfcData, null, activity);
    }

    public void checkTicket(String barcode, String nfcId, NfcData nfcData, NfcScanResult scanResult, Activity activity) {
        // A missing activity, or all three identifiers being null, is only logged: no activity
        // starts and the in-progress flag stays as it was.
        if (activity == null) {
            Log.e("ticket", "checkTicket activity is null");
        } else if (barcode == null && nfcId == null && nfcData == null) {
            Log.e("ticket", "no barcode or nfcId provided");
        } else {
            // take the barcode from the NFC data when available
            try{
                // When nfcData is present, the barcode it holds for the current event replaces the
                // passed one, even if that lookup returns null. A null nfcData or a failure
                // reaching the event manager throws here, is swallowed, and leaves barcode as
                // passed.
                String eventId = App.mainManager.getCompanyManager().getCurrentEventManager().getIdentifier();
                barcode = nfcData.getBarcodeForEventId(eventId);
            }
            catch(Exception e){
            }

            // A second scan while one is in progress is dropped without feedback.
            if (ticketCheckingInProgress) {
                // checking ticket is already in progress
            } else {
                Log.d("ticketresult", "ok");

                ticketCheckingInProgress = true;
                Log.d("ticketresult", "true");

                Intent i = new Intent(activity, TicketCheckActivity.class);

                if (barcode != null) {
                    // old barcode scanning
                    i.putExtra("TicketCheckActivity.barcode", barcode);
                    if (nfcId != null){
                        i.putExtra("TicketCheckActivity.nfcid", nfcId);
                    }
                    if (nfcData != null){
                        i.putExtra("TicketCheckActivity.nfcdata", nfcData.serializeToString());
                        i.putExtra("TicketCheckActivity.nfcscanresult", scanResult);
                    }

                    // The mode is pair-with-credits when both event and device allow pairing and
                    // the event allows credits, pair-no-credits when pairing is allowed without
                    // credits, and admit otherwise; for example, event pairing on with the device
                    // preference off gives admit.
                    if (eventAndDevicePairingEnabled()){
                        if (nfcPairingWithCreditsEnabled()){
                            i.putExtra("TicketCheckActivity.operationMode", "pair-with-credits");
                        } else {
                            i.putExtra("TicketCheckActivity.operationMode", "pair-no-credits");
                        }

                    } else {
                        i.putExtra("TicketCheckActivity.operationMode", "admit");
                    }
                } else if (nfcId != null){
                    // new NFC scanning
                    i.putExtra("TicketCheckActivity.nfcid", nfcId);
                    i.putExtra("TicketCheckActivity.operationMode", "admit");
                }
                activity.startActivity(i);
            }
        }
    }

    public boolean scanNfcEnabled() {

        // Any exception while reaching the current event manager is caught and the feature reads
        // as disabled; the next two checks follow the same pattern.
        EventManager eventManager = null;
        try {
            eventManager = getCompanyManager().getCurrentEventManager();
        } catch (Exception e) {}

        return eventManager == null ? false : eventManager.scanNfcEnabled();
    }

    public boolean nfcPairingEventEnabled() {

        EventManager eventManager = null;
        try {
            eventManager = getCompanyManager().getCurrentEventManager();
        } catch (Exception e) {}

        return eventManager == null ? false : eventManager.nfcPairingEventEnabled();
    }

    public boolean nfcPairingWithCreditsEnabled() {

        EventManager eventManager = null;
        try {
            eventManager = getCompanyManager().getCurrentEventManager();
        } catch (Exception e) {}

        return eventManager == null ? false : eventManager.nfcPairingWithCreditsEnabled();
    }

    public boolean nfcPairingDeviceEnabled() {

        return App.getPreferences().getNfcPairingDeviceEnabled();
    }

    public boolean eventAndDevicePairingEnabled() {
        // Pairing needs both the event setting and this device's preference on.
        return nfcPairingEventEnabled() && nfcPairingDeviceEnabled();
    }

    public boolean pairAndAdmitEnabled(){

        // True only for the exact preference value pair_and_admit.
        if (App.getPreferences().getNfcPairingMode().equals("pair_and_admit")){
            return true;
        } else {
            return false;
        }
    }

    public boolean scanningQrEnabled() {

        EventManager eventManager = null;
        try {
            eventManager = getCompanyManager().getCurrentEventManager();
        } catch (Exception e) {}

        boolean qrEnabled = false;
        if (eventManager != null) {
            String scanMode = eventManager.getScanMode();
            // QR scanning is on for qr-only, or for either NFC pairing mode when this device
            // allows pairing; for example, pair-nfc-with-credits with device pairing off gives
            // false, as does any other mode.
            boolean qrModeEnabled = scanMode.equals("qr-only");
            boolean nfcEnabled =
                    scanMode.equals("pair-nfc-no-credits") ||
                    scanMode.equals("pair-nfc-with-credits");

            if ( qrModeEnabled || (nfcPairingDeviceEnabled() && nfcEnabled)  ) {
                qrEnabled = true;
            }
        }
        return qrEnabled;
    }

    public String getCompanyKey(){
        if(userManager != null) {
            return userManager.getCompanyKey();
        }
        return null;
    }

}
