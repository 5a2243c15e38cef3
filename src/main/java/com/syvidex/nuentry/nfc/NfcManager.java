/*
 * Connects an Android activity's NFC intents to the card library and turns each tapped card into
 * an NfcTag passed to the registered NfcDelegate. onCreate registers the activity with the
 * library, and onResume and onPause start and stop foreground dispatch. onNewIntent refreshes the
 * company key from App.mainManager and then classifies the card. Unknown and NTag213 cards become
 * read-only tags holding only the UID. MIFARE Classic EV1 and DESFire EV1 cards get wrappers that
 * receive the company key; an error while building those wrappers is logged and that tap is
 * dropped.
 */
package com.syvidex.nuentry.nfc;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareClassic;
import android.os.Build;
import android.util.Log;

import com.syvidex.nuentry.App;
import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.NxpNfcLib;
import com.ralvelor.nfclib.classic.ClassicFactory;
import com.ralvelor.nfclib.classic.IMFClassicEV1;
import com.ralvelor.nfclib.desfire.DESFireFactory;
import com.ralvelor.nfclib.desfire.IDESFireEV1;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.utils.Utilities;

import java.security.MessageDigest;
import java.util.Arrays;

public class NfcManager {
    /**
     * Passed to each card wrapper, and replaced on every new intent so the wrapper gets the main
     * manager's current key.
     */
    private String companyKey;
    private NfcDelegate nfcDelegate;

    public NfcManager(String companyKey) {
        this.companyKey = companyKey;
    }

    /**
     * When no delegate is set, detected tags are dropped silently.
     */
    protected void cardDetected(NfcTag tag) {
        if (nfcDelegate != null) {
            nfcDelegate.tagDetected(tag);
        }
    }

    public void setNfcDelegate(NfcDelegate nfcDelegate) {
        this.nfcDelegate = nfcDelegate;
    }

    private NxpNfcLib libInstance = null;
    private IMFClassicEV1 mifareClassicEv1 = null;
    private IDESFireEV1 desFireEV1;

    public void onCreate(Activity activity) {
        initializeLibrary(activity);
    }

    /**
     * A registration failure is swallowed, and libInstance stays assigned, so later calls still go
     * through it.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void initializeLibrary(Activity a) {
        libInstance = NxpNfcLib.getInstance();
        try {
            libInstance.registerActivity(a, packageKey);
        } catch (NxpNfcLibException ex) {
        }
    }

    public void onNewIntent(Intent intent) {
        // The key is read before cardLogic so the wrapper built for this tap uses the current
        // value.
        companyKey = App.mainManager.getCompanyKey();
        cardLogic(intent);
    }

    static String packageKey = "YOUR_TAPLINX_PACKAGE_KEY";

    /**
     * Does nothing until onCreate has set libInstance. If type detection throws, cardType stays
     * UnknownCard, so the card takes the UID-only path.
     */
    private void cardLogic(Intent intent) {
        if (libInstance != null) {
            Log.e("NFC-log", "card logic");
            CardType cardType = CardType.UnknownCard;
            try {
                cardType = libInstance.getCardType(intent);
            } catch (NxpNfcLibException ex) {
                ex.printStackTrace();
            } catch (Exception e) {
            }

            switch (cardType) {
                case UnknownCard:
                    if (intent.hasExtra(NfcAdapter.EXTRA_TAG)) {
                        Tag t = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
                        // Only the raw Android tag id is kept, with no reading of card contents.
                        NfcTag tag = new NfcTagReadOnly(t.getId());
                        cardDetected(tag);
                        Log.e("nfc-log", "unknown card id:" + Utilities.dumpBytes(t.getId()));
                    }
                    break;
                case NTag213:
                    if (intent.hasExtra(NfcAdapter.EXTRA_TAG)) {
                        Tag t = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
                        NfcTag tag = new NfcTagReadOnly(t.getId());
                        cardDetected(tag);
                        Log.e("nfc-log", "ntag213 card id:" + Utilities.dumpBytes(t.getId()));
                    }
                    break;
                case MIFAREClassicEV1:
                    Log.e("NFC-log", "classic ev1");
                {
                    if (intent.hasExtra(NfcAdapter.EXTRA_TAG)) {

                        Tag mfcTag = (Tag) intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
                        if (mfcTag != null) {
                            //Get Classic EV1 Tag
                            try {
                                // Built from the Android MifareClassic technology of the tag in
                                // the intent.
                                mifareClassicEv1 = ClassicFactory.getInstance().getClassicEV1(MifareClassic.get(mfcTag));
                                NfcTag tag = new NfcTagClassicEV1(mifareClassicEv1, companyKey);
                                cardDetected(tag);
                            } catch (Throwable t) {
                                Log.e("nfc-log", "e", t);
                                this.showMessage("Unknown Error Tap Again!", 't');
                            }
                        }
                    }
                }
                break;
                case DESFireEV1:
                    // This wrapper is built from the library's custom modules, not from the
                    // intent's tag.
                    desFireEV1 = DESFireFactory.getInstance().getDESFire(libInstance.getCustomModules());
                    try {
                        NfcTag tag = new NfcTagDesFireEv1(desFireEV1, companyKey);
                        cardDetected(tag);
                    } catch (Throwable t) {
                        Log.e("nfc-log", "e", t);
                        this.showMessage("Unknown Error Tap Again!", 't');
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private void onCardNotSupported(Tag tag) {

    }

    /**
     * Hashes the UTF-8 bytes with SHA-1 and keeps the first 16 of its 20 bytes. It returns null if
     * encoding fails.
     */
    private byte[] generateKey(String stringKey) {
        byte[] key = null;
        try {
            key = stringKey.getBytes("UTF-8");
            MessageDigest sha = MessageDigest.getInstance("SHA-1");
            key = sha.digest(key);
            key = Arrays.copyOf(key, 16); // use only first 128 bit
        } catch (Exception e) {
        }
        return key;
    }

    /**
     * The null check covers a call before onCreate, and dispatch errors are ignored.
     */
    public void onPause() {
        if (libInstance != null) {
            try {
                libInstance.stopForeGroundDispatch();
            } catch (Exception ex) {

            }
        }
    }

    /**
     * Any exception is swallowed, including the NullPointerException thrown when onCreate has not
     * yet run.
     */
    public void onResume() {
        try {
            libInstance.startForeGroundDispatch();
        } catch (Exception ex) {

        }
    }

    /**
     * The second argument is ignored, and the message is only logged.
     */
    protected void showMessage(String message, char t) {
        Log.e("NFC-log", message);
    }
}
