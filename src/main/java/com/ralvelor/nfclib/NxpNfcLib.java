/*
 * Works out which contactless card type an Android Tag holds, and keeps the library's single
 * shared state: a lazily created singleton, a LibraryManager that holds the current APDU handler
 * and logger, and static registration flags. registerActivity stores the Activity used by the
 * foreground-dispatch methods, checks the manifest permissions and starts license verification; a
 * failure it records makes later getCardType calls throw. getCardType routes by Android tech.
 * IsoDep tags go to detectDesFireCard and then detectPlusCard. NfcA-only tags go to detectPlusSL1,
 * the Classic check, detectNTag and detectUltralight, and NfcV tags go to detectIcode. Each detect
 * helper installs a fresh handler on the shared LibraryManager before the factory probes run, and
 * closes its reader before it returns.
 */
package com.ralvelor.nfclib;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcV;
import android.os.Build;
import android.provider.Settings;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.ralvelor.nfclib.analytics.AnalyticsTracker;
import com.ralvelor.nfclib.classic.IMFClassic;
import com.ralvelor.nfclib.classic.IMFClassicEV1;
import com.ralvelor.nfclib.classic.MFClassic;
import com.ralvelor.nfclib.classic.MFClassicEV1;
import com.ralvelor.nfclib.clonedetection.ClassicCloneDetection;
import com.ralvelor.nfclib.desfire.DESFireFactory;
import com.ralvelor.nfclib.desfire.IDESFireEV1;
import com.ralvelor.nfclib.desfire.IDESFireEV2;
import com.ralvelor.nfclib.exceptions.CloneDetectedException;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.icode.ICodeFactory;
import com.ralvelor.nfclib.interfaces.ICrypto;
import com.ralvelor.nfclib.interfaces.ILogger;
import com.ralvelor.nfclib.ntag.NTagFactory;
import com.ralvelor.nfclib.plus.PlusFactory;
import com.ralvelor.nfclib.ultralight.IUltralightEV1;
import com.ralvelor.nfclib.ultralight.IUltralightNano;
import com.ralvelor.nfclib.ultralight.UltralightFactory;
import com.ralvelor.nfclib.utils.NxpLogUtils;
import com.ralvelor.nfclib.utils.Utilities;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

/**
 * <p>
 * The main façade class for NXP NFC Reader Library. The API user only needs to
 * create an object of this class and then can get instances of the supported
 * cards using any of the respective *Factory class.
 * </p>
 * 
 * <p>
 * The APIs in NxpNfcLib follow singleton pattern. Hence, it is guaranteed that
 * there will be only one instance of the this façade class throughout the
 * application.
 * </p>
 * <p>
 * The steps generally begin with getting an instance of NxpNfcLib.
 * Use getCardType() to detect which card it is. After getCardType() then user
 * shall use the appropriate type specific Factory class to get a card object;
 * for e.g. if the detected card type is DESFire; then use DESFireFactory to get
 * an IDESFire object etc.
 * </p>
 * 
 */
public final class NxpNfcLib {

    private static final String TAG = "NXP_NFC_LIBRARY";

    /**
     * Singleton instance of NxpNfcLib
     */
    private static NxpNfcLib instance = null;

    /**
     * Configuration modules used by the library.
     */
    private static CustomModules customModules;

    /**
     * Created together with the singleton. Each detect helper replaces its APDU handler and
     * logger, so the factories always reach the card through the handler installed by the most
     * recent helper.
     */
    private static LibraryManager libraryManager;

    /**
     * Set only by registerActivity; until then startForeGroundDispatch and stopForeGroundDispatch
     * do nothing.
     */
    private static Activity activity = null;

    static boolean flag;
    /**
     * Set by a failed check in registerActivity and never cleared in this class; once it is true,
     * isActivityRegistered returns false and getCardType(Tag) throws instead of detecting.
     */
    static boolean registrationFailed = false;
    /**
     * Set when registerActivity cannot load the analytics library; from then on
     * getCardType(Intent) and isActivityRegistered throw on every call.
     */
    private static boolean transitiveError = false;

    private static final byte[] EMPTY_BYTE_ARRAY = new byte[] {};

    /**
     * Overwritten by every detect helper, so it describes whichever probe ran last, not
     * necessarily the card type that is finally returned.
     */
    private ProtocolDetails details = null;

    /**
     * Built at the end of a successful registerActivity with a CBC-mode AES cipher taken from the
     * support modules.
     */
    private static LicenseVerifier checker;

    /**
     * Filled by registerActivity: key with the package name passed in, ids with the Android ID and
     * Build.SERIAL, and packageSize with the installed APK length as a decimal string.
     */
    static String key = null;
    static String[] ids = null;
    static String packageSize = null;

    /**
     * Returns singleton instance of NxpNfcLib.
     * 
     * @return the instance of NxpNfcLib
     */
    public static NxpNfcLib getInstance() {
        // Lazy creation: the LibraryManager and its support modules are built once, together with
        // the instance, and every later call reuses them.
        if (null == instance) {
            libraryManager = new LibraryManager();
            customModules = libraryManager.getSupportModules();
            instance = new NxpNfcLib();
        }
        return instance;
    }

    /**
     * private constructor for serving singleton pattern
     */
    private NxpNfcLib() {
        super();
    }

    public final CustomModules getCustomModules() {
        return customModules;
    }

    public final String[] getSupportedCards() {
        // A new array is built on each call, and several slots hold empty strings, so callers
        // should skip blank entries.
        String[] strarr = {"MIFARE DESFire EV1", "MIFARE DESFire EV2", "MIFARE Plus",
                "MIFARE Plus SE", "MIFARE Plus EV1", "MIFARE Ultralight",
                "MIFARE Ultralight C", "MIFARE Ultralight EV1", "MIFARE Ultralight Nano",
                "NTAG203", "NTAG I2C", "NTAG I2C plus",
                "MIFARE Classic (Might not be supported in non-NXP controller)", "",
                "NTAG210", "NTAG213", "NTAG215", "NTAG216", "", "", "", "ICODE SLI", "", "",
                "ICODE SLIX", "ICODE SLIX-L", "ICODE SLIX-S", "ICODE SLIX2", "ICODE DNA" };
        return strarr;
    }

    public final CardType getCardType(Intent i) {
        CardType tagType = CardType.UnknownCard;
        // This check runs before the intent is read, so a failed analytics probe in
        // registerActivity blocks detection even for intents that carry no tag.
        if(transitiveError){
            throw new NxpNfcLibException("Please set 'transitive = true' in your build.gradle. Refer the SDK documentation.");
        }
        // Only the three NFC discovery actions are accepted, and only when the tag extra is
        // present. Any other intent yields UnknownCard and sends an analytics event.
        if ((NfcAdapter.ACTION_TECH_DISCOVERED.equals(i.getAction())
                || NfcAdapter.ACTION_TAG_DISCOVERED.equals(i.getAction())
                || NfcAdapter.ACTION_NDEF_DISCOVERED.equals(i.getAction()))
                && i.hasExtra(NfcAdapter.EXTRA_TAG)) {

            Tag tag = i.getParcelableExtra(NfcAdapter.EXTRA_TAG);

            tagType = getCardType(tag);

            if (tagType == CardType.UnknownCard) {
                AnalyticsTracker.getInstance().sendEvent(
                        "Tag Operation!@#$%^&*!@#$%^&*Unsupported tag detected");
            }
        } else {
            tagType = CardType.UnknownCard;
            AnalyticsTracker.getInstance().sendEvent(
                    "Tag Operation!@#$%^&*!@#$%^&*Unsupported tag detected");
        }
        return tagType;
    }

    public final CardType getCardType(Tag aTag) {
        
        // Registration gate. It passes while registrationFailed is false, which is also the case
        // before registerActivity has ever run. Once a failure is recorded, the call throws
        // instead of detecting.
        if (!getInstance().isActivityRegistered()) {
            if (registrationFailed) {
                throw new NxpNfcLibException(
                        "Registration failed. Please launch "
                                + "the application with valid network"
                                + "(only once) to complete the registration process OR Invalid "
                                + "Taplinx package key. No further card operations are possible");
            }
            return CardType.UnknownCard;
        }
        CardType tagType = CardType.UnknownCard;

        byte[] atqa = null;
        short sak = -1;

        // ATQA and SAK come from NfcA when that tech is present and are handed to the IsoDep
        // readers; for a tag without NfcA they stay null and -1.
        NfcA nfcA = NfcA.get(aTag);
        if (null != nfcA) {
            atqa = nfcA.getAtqa();
            sak = nfcA.getSak();
            // The clone probe runs before any type detection, so a flagged tag aborts getCardType
            // with CloneDetectedException.
            if (isMikronClone(nfcA)) {
                throw new CloneDetectedException("Mikron Clone detected.");
            }
        }

        IsoDep isotp = IsoDep.get(aTag);

        if (isotp != null) {
            /*
             * If tag is detected as isodep tech, Firstly check for DES/PLUS
             * layer-4 cards.
             */
            NxpLogUtils.d("Layer4 detection ", "detecting start");
            // detectDesFireCard must run first. detectPlusCard classifies any IsoDep card that
            // answers without an exception as some Plus type, with PlusSL0 as its fallback, so it
            // would swallow other cards.
            tagType = detectDesFireCard(isotp, atqa, sak);

            /*
             * If the detected card is unknown, detect for PLUS layer-4 card.
             */
            if (tagType == CardType.UnknownCard) {
                NxpLogUtils.d("Layer4 detection ", "ruled out DESFire!! ");
                tagType = detectPlusCard(isotp, atqa, sak);
            }
        } else {
            // Since Plus SL1 and mifare classic are both Mifare Defined
            // protocols
            if (nfcA != null) {
                // Without IsoDep, detectPlusSL1 is tried first. The Classic check runs only when
                // that finds nothing and MFClassic.isClassic accepts the tag.
                tagType = detectPlusSL1(nfcA);
                if (tagType == CardType.UnknownCard) {
                    if (!MFClassic.isClassic(aTag)) {
                        tagType = CardType.UnknownCard;
                    } else if (nfcA == null) {
                        /*
                         * Again, check the possibilities of the detected ISO/ISO
                         * 14443A-3 tech protocol card.
                         * 
                         * Here, we are checking again with nullity, since above
                         * there is possibility of handling the null object of
                         * NfcA(if the device not supports).
                         */
                        tagType = CardType.UnknownCard;
                    } else {
                        tagType = detectMifareClassic(nfcA, aTag);
                    }
                }
                // This reader is installed even when a Classic or SL1 type was already found;
                // detectNTag and detectUltralight use it only while the type is still unknown.
                NfcAReader reader = new NfcAReader(nfcA);
                AndroidApduHandler handler = new AndroidApduHandler(reader);
                libraryManager.setApduHandler(handler);

                if (tagType == CardType.UnknownCard) {

                    // Try detecting the NTAGs
                    tagType = detectNTag(reader);
                    if (tagType == CardType.UnknownCard) {

                        // Try detecting the ultralights.
                        tagType = detectUltralight(reader, aTag);
                    }
                }
            }
            // The NfcV check runs after the NfcA chain. Whenever the tag also exposes NfcV, it
            // replaces that chain's result, with UnknownCard too if detectIcode fails.
            NfcV vt = NfcV.get(aTag);
            if (vt != null) {
                NxpLogUtils.d("Icode detection ", "detecting icode");
                tagType = detectIcode(new NfcVReader(vt));
            }
        }
        return tagType;
    }

    private CardType detectPlusCard(IsoDep isodepProtocol, byte[] atqa, short sak) {
        // Classifies an IsoDep card through PlusFactory checks. Once setup succeeds, the result is
        // PlusEV1SL3, PlusSL3, PlusEV1SL0 or PlusSL0, and UnknownCard comes back only when one of
        // those checks throws.
        IsoDepReader isoDepReader = new IsoDepReader(isodepProtocol, atqa, sak);
        AndroidApduHandler apduExchange = new AndroidApduHandler(isoDepReader);
        libraryManager.setApduHandler(apduExchange);

        // Setting default logger
        libraryManager.setLogger(new NxpLogUtils());

        details = new ProtocolDetails();
        details.historicalBytes = isodepProtocol.getHistoricalBytes();
        NxpLogUtils.e(TAG, "histroical bytes: "
                + CustomModules.getUtility().dumpBytes(
                        details.historicalBytes));
        details.uid = isodepProtocol.getTag().getId();
        /*
         * Setting SAK.
         */
        NfcA nfca = NfcA.get(isodepProtocol.getTag());
        // A type B card has no NfcA, so no SAK and no RATS
        if (nfca != null) {
            // Type B cards have no NfcA, so the SAK stays unset and the RATS fallback below is
            // skipped.
            details.sak = nfca.getSak();
        }

        // When IsoDep reports no historical bytes, IsoDep is closed so that NfcA can take the
        // connection and request the ATS directly; IsoDep is reconnected afterwards.
        if (nfca != null && (details.historicalBytes == null
                || details.historicalBytes.length <= 0)) {
            isoDepReader.close();
            NxpLogUtils.e(TAG, "histroical bytes null");
            try {
                nfca.connect();
                nfca.setTimeout(1000);
                // RATS (FSDI 256 bytes, CID 0); the ATS holds the historical bytes. Then DESELECT.
                byte[] response = nfca.transceive(new byte[] {(byte) 0xE0, (byte) 0x80});
                nfca.transceive(new byte[] {(byte) 0xC2});

                // The result goes into the reader's own ProtocolDetails, not into the details
                // field. copyOfRange keeps indices 5 to 11, seven bytes; a 9-byte ATS, for
                // example, gives bytes 5 to 8 followed by three zero bytes of padding.
                isoDepReader.getProtocolDetails().historicalBytes =
                        Arrays.copyOfRange(response, 5, 12);

                NxpLogUtils.e(TAG,
                        "histroical bytes: "
                                + CustomModules.getUtility().dumpBytes(response));
                nfca.close();
            } catch (IOException e) {
                // Historical bytes stay unset; NfcA is closed so that IsoDep can connect
                try {
                    nfca.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            // IsoDep has to reconnect because NfcA held the tag during the ATS exchange; this runs
            // after both the successful and the failed exchange.
            isoDepReader.connect();
        }

        NxpLogUtils.d("SDK", "Creating plus object");

        // The objects returned here and by the next call are not kept; the classification rests on
        // the is-checks that follow.
        PlusFactory.getInstance().getPlusSL3(
                libraryManager.getSupportModules());

        NxpLogUtils.d("SDK", "Going to call back plus");
        PlusFactory.getInstance().getPlusEV1SL3(
                libraryManager.getSupportModules());
        try {
            // Order matters. SL3 is tested first, with EV1 SL3 tested only inside it, then EV1
            // SL0; PlusSL0 is the fallback when none of them match. Each branch closes the reader
            // before returning.
            if (PlusFactory.getInstance().isCardPlusSL3(

            libraryManager.getSupportModules())) {
                if (PlusFactory.getInstance().isCardPlusEV1SL3(libraryManager.getSupportModules())) {

                    customModules.getLogger().log(ILogger.LogLevel.DEBUG, "NXP_NFC_LIBRARY", "Plus EV1");
                    try {
                        isoDepReader.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return CardType.PlusEV1SL3;
                }

                customModules.getLogger().log(ILogger.LogLevel.DEBUG, "NXP_NFC_LIBRARY", "Plus ");
                try {
                    isoDepReader.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return CardType.PlusSL3;
            }
            if (PlusFactory.getInstance().isCardPlusEV1SL0(
            libraryManager.getSupportModules())) {
                customModules.getLogger().log(ILogger.LogLevel.DEBUG, "NXP_NFC_LIBRARY", "");
                try {
                    isoDepReader.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return CardType.PlusEV1SL0;

            } else {
                customModules.getLogger().log(ILogger.LogLevel.DEBUG, "NXP_NFC_LIBRARY", "Plus SL0");
                try {
                    isoDepReader.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return CardType.PlusSL0;
            }
        } catch (Exception e) {
            // Not a Plus card
        }

        return CardType.UnknownCard;
    }

    private CardType detectDesFireCard(IsoDep isoDepProtocol, byte[] atqa, short sak) {
        try {
            IsoDepReader isoDepReader = new IsoDepReader(isoDepProtocol, atqa, sak);
            AndroidApduHandler apduExchange = new AndroidApduHandler(isoDepReader);
            libraryManager.setApduHandler(apduExchange);

            // Setting default logger
            libraryManager.setLogger(new NxpLogUtils());

            details = new ProtocolDetails();

            details.historicalBytes = isoDepProtocol.getHistoricalBytes();
            details.uid = isoDepProtocol.getTag().getId();

            // For a tag without NfcA this line throws NullPointerException. The outer catch turns
            // that into UnknownCard, so type B cards always go on to detectPlusCard.
            details.sak = NfcA.get(isoDepProtocol.getTag()).getSak();
            DESFireFactory desFactory = DESFireFactory
                    .getInstance();
            IDESFireEV1 ev1Card = desFactory
                    .getDESFire(libraryManager.getSupportModules());

            if (ev1Card != null) {
                // EV1 is confirmed only when both the object's type and isCardDESFireEV1 agree;
                // otherwise the EV2 object is built and checked the same way.
                if (ev1Card.getType() == CardType.DESFireEV1
                        && desFactory.isCardDESFireEV1(libraryManager
                                .getSupportModules())) {
                    try {
                        ev1Card.getReader().close();
                    } catch (Exception e) {

                        e.printStackTrace();
                    }

                    return CardType.DESFireEV1;
                }
                IDESFireEV2 ev2Card = desFactory
                        .getDESFireEV2(libraryManager.getSupportModules());
                if (ev2Card.getType() == CardType.DESFireEV2
                        && desFactory.isCardDESFireEV2(libraryManager
                                .getSupportModules())) {
                    ev2Card.getReader().close();
                    return CardType.DESFireEV2;
                }
            }
            // Reached when neither version matched. An exception from the factory or reader calls
            // ends in the catch and also yields UnknownCard.
            isoDepReader.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return CardType.UnknownCard;
    }

    /**
     * To detect whether the given NfcA tech protocol can have access to the
     * card which might be a mikron clone.
     */
    private static boolean isMikronClone(NfcA aNfcA) {
        // Connects NfcA and sends the two-byte READ_COMMAND only for a UID whose first byte is
        // 0x34; every other UID counts as not a clone. The connection is closed on each path so
        // that the later detection steps can connect. A failed connect is only logged, and the UID
        // check still runs.
        byte[] READ_COMMAND = new byte[] { 0x30, 0x13 };
        boolean isClone = false;
        try {
            aNfcA.connect();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        byte[] tagUID = aNfcA.getTag().getId();
        NxpLogUtils.d("SDK", "UID:" + Utilities.dumpBytes(tagUID));
        if (tagUID[0] == 0x34) {
            try {
                byte[] response = aNfcA.transceive(Utilities.append(
                        READ_COMMAND[0], READ_COMMAND[1]));
                response = Arrays.copyOfRange(response, 0, 4);

                if (Arrays.equals(response, new byte[] {})) {
                    // This is MIKRON MIFARE CLONE card
                    NxpLogUtils.i("SDK", "This may not be NXP Card");
                    aNfcA.close();
                    isClone = true;
                } else {
                    NxpLogUtils.d("SDK", "This is NXP Card 1");
                    aNfcA.close();
                }
            } catch (IOException e) {
                // A transceive failure is treated as not a clone: the error is logged and the tag
                // is closed.
                e.printStackTrace();
                try {
                    aNfcA.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                // This is normal NFC card
                NxpLogUtils.d("SDK", "This is NXP Card 2");
            }
        } else {
            NxpLogUtils.d("SDK", "This is NXP Card 3");

            // This card is detected normally
            try {
                aNfcA.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return isClone;
    }

    private CardType detectIcode(NfcVReader nfcVReader) {
        CardType cardType;
        // Any exception from setup or from ICodeFactory maps to UnknownCard. Unlike the other
        // helpers, details here is the reader's own ProtocolDetails rather than a new object.
        try {

            AndroidApduHandler apduExchange = new AndroidApduHandler(nfcVReader);
            libraryManager.setApduHandler(apduExchange);

            // Setting default logger
            libraryManager.setLogger(new NxpLogUtils());

            details = nfcVReader.getProtocolDetails();

            cardType = ICodeFactory.getInstance().getICodeType(
                    libraryManager.getSupportModules());
            
            if(nfcVReader.isConnected()) {
                nfcVReader.close();
            }
        } catch (Exception e) {
            cardType = CardType.UnknownCard;
        }
        return cardType;
    }

    private CardType detectUltralight(NfcAReader nfcAReader, Tag tag) {

        // Tries three types in order: EV1 through isTagUltralightEv1, then getUltralightNano, then
        // getUltralight. A tag without the MifareUltralight tech returns UnknownCard at once.
        IUltralightEV1 ulEV1;
        try {
            MifareUltralight ultralight = MifareUltralight.get(tag);
            if (ultralight == null) {
                return CardType.UnknownCard;
            }
            
            
            // The shorter timeout is set before the EV1 probe and stays on the shared reader for
            // the later probes.
            nfcAReader.setTimeout(500L);
            // Setting the APDU handler
            AndroidApduHandler apduExchange = new AndroidApduHandler(nfcAReader);
            libraryManager.setApduHandler(apduExchange);

            // Setting default logger
            libraryManager.setLogger(new NxpLogUtils());

            details = new ProtocolDetails();
            NxpLogUtils.d("SDK", "Ultralight EV1 check");
            // Building an Ultralight EV1 object
            ulEV1 = UltralightFactory
                    .getInstance().getUltralightEV1(
                            libraryManager.getSupportModules());
            if (UltralightFactory.getInstance().isTagUltralightEv1(
                    libraryManager.getSupportModules())) {
                NxpLogUtils.d(TAG, "UltralightEV1 detected");
                ulEV1.getReader().close();
                return ulEV1.getType();
            }
        } catch (Exception e) {
            NxpLogUtils.d(TAG, e.getMessage(), e);
        }

        NxpLogUtils.d("SDK", "Not ev1");
        try {
            nfcAReader.close();
        } catch (Exception e1) {
            NxpLogUtils.d(TAG, e1.getMessage(), e1);
        }

        // getUltralightNano returning without an exception counts as a match, and the result is
        // whatever type the returned object reports; only an exception moves on to the next step.
        try {
            IUltralightNano ultralightNano = UltralightFactory
                    .getInstance().getUltralightNano(
                            libraryManager.getSupportModules());
            NxpLogUtils.d("SDK", "Ultralight Nano ");
            return ultralightNano.getType();
        } catch (Exception e) {
            NxpLogUtils.d(TAG, e.getMessage(), e);

            try {
                nfcAReader.close();
            } catch (Exception e1) {
                NxpLogUtils.d(TAG, e1.getMessage(), e1);
            }
        }
        
        // Last fallback: if getUltralight does not throw, the tag is reported as Ultralight with
        // no further check. UnknownCard therefore comes only when all three steps throw.
        try {
            UltralightFactory
                    .getInstance().getUltralight(
                            libraryManager.getSupportModules());
            NxpLogUtils.d("SDK", "Ultralight  ");
            return CardType.Ultralight;
        } catch (Exception e) {

            NxpLogUtils.d(TAG, e.getMessage(), e);
        }
        
        return CardType.UnknownCard;
    }

    private CardType detectNTag(NfcAReader aNfcAReader) {
        // Asks NTagFactory for a type. NTag210u and any other type are returned after the reader
        // is closed, but an NTag203X answer is refined by sending extra commands to the card.
        AndroidApduHandler apduExchange = new AndroidApduHandler(aNfcAReader);
        libraryManager.setApduHandler(apduExchange);
        libraryManager.setLogger(new NxpLogUtils());
        details = new ProtocolDetails();
        try {
            CardType returnValue = NTagFactory.getInstance().getNTagType(
                    libraryManager.getSupportModules());

            if (returnValue == null) {
                return CardType.UnknownCard;
            }

            switch (returnValue) {

            case NTag210u:
                apduExchange.getReader().close();
                return CardType.NTag210u;

            // NTag203X is resolved with a probe command. A 9-byte reply starting with 0xAF means
            // UltralightC. A missing or short reply, or a RuntimeException, leads to a second
            // command, and a reply of at least two bytes to that confirms NTag203X. Any other
            // reply to the first command ends as UnknownCard.
            case NTag203X:
                try {
                    apduExchange.getReader().close();
                    byte[] apdu = CustomModules.getUtility().append(
                            ((byte) 0x1A), ((byte) 0x00));
                    byte[] response = null;
                    try {
                        response = apduExchange.apduExchange(apdu);
                    } catch (RuntimeException e) {
                        apduExchange.getReader().close();
                        try {
                            apdu = CustomModules.getUtility().append(((byte) 0x30),
                                    ((byte) 0x20));
                            response = apduExchange.apduExchange(apdu);

                        } catch (RuntimeException e1) {
                            NxpLogUtils.d(TAG, e.getMessage(), e);
                        }
                        if (response == null || response.length < 2) {

                            apduExchange.getReader().close();
                            return CardType.UnknownCard;
                        }
                        apduExchange.getReader().close();
                        
                        return CardType.NTag203X;
                    }

                    if (response == null || response.length < 2) {

                        apduExchange.getReader().close();
                        try {
                            apdu = CustomModules.getUtility().append(((byte) 0x30),
                                    ((byte) 0x20));
                            response = apduExchange.apduExchange(apdu);
                        } catch (RuntimeException e1) {
                            NxpLogUtils.d(TAG, e1.getMessage(), e1);
                        }
                        if (response == null || response.length < 2) {

                            apduExchange.getReader().close();
                            return CardType.UnknownCard;
                        }
                        apduExchange.getReader().close();
                        
                        return CardType.NTag203X;
                    }
                    // Example: a 9-byte reply whose first byte is 0xAF gives UltralightC, while a
                    // 4-byte reply skips this branch, breaks out of the switch and ends as
                    // UnknownCard.
                    if (response[0] == (byte) 0xAF && response.length == 9) {
                        UltralightFactory.getInstance()
                                .getUltralightC(libraryManager.getSupportModules())
                                .getReader().close();
                        return CardType.UltralightC;
                    }
                    // Any other response falls through to the unknown result

                } catch (RuntimeException e) {
                    apduExchange.getReader().close();
                    NxpLogUtils.d(TAG, e.getMessage(), e);
                }
                break;
            // Every other type from the factory is returned unchanged once the reader is closed.
            default:
                apduExchange.getReader().close();
                return returnValue;
            }
        } catch (Exception e) {
            NxpLogUtils.d(TAG, e.getMessage(), e);
        }
        // Common exit for the NTag203X fall-through and for factory exceptions. The reader is
        // closed if still connected, and errors from closing are ignored.
        try {
            if (apduExchange.getReader().isConnected()) {
                apduExchange.getReader().close();
            }
        } catch (Exception e) {

        }
        return CardType.UnknownCard;
    }

    /**
     * Throws once the analytics probe in registerActivity has failed. Otherwise it returns true
     * until a registration check records a failure, including before registerActivity has ever
     * been called.
     */
    public final boolean isActivityRegistered() {
        if(transitiveError){
            throw new NxpNfcLibException("Please set 'transitive = true' in your build.gradle. Refer the SDK documentation.");
        }

        return !registrationFailed;
    }

    public final void registerActivity(Activity activity, String packageName) {
        // The activity is stored before any check, so foreground dispatch works even when a later
        // registration step throws.
        NxpNfcLib.activity = activity;
        try {
            // Probing GoogleAnalytics detects a missing transitive dependency; any Throwable marks
            // transitiveError for good and aborts registration.
            GoogleAnalytics.getInstance(NxpNfcLib.activity);
        } catch(NoClassDefFoundError e) {
            transitiveError = true;
            throw new NxpNfcLibException("Please set 'transitive = true' in your build.gradle. Refer the SDK documentation.");
        }catch(Throwable e){
            transitiveError = true;
            throw new NxpNfcLibException("Please set 'transitive = true' in your build.gradle. Refer the SDK documentation.");
        }
        key = packageName;
        AnalyticsTracker.getInstance().setApplicationContext(NxpNfcLib.activity);

        boolean state = false;
        try {
            // GET_PERMISSIONS makes requestedPermissions filled in; a null array is treated as a
            // manifest that lacks the required permissions.
            int flags = PackageManager.GET_PERMISSIONS;
            PackageInfo packageInfo;

            PackageManager pm = activity.getPackageManager();
            packageInfo = pm.getPackageInfo(activity.getPackageName(), flags);
            if (packageInfo == null) {
                NxpLogUtils.d(TAG, "Not able to access the Package Info.");
                registrationFailed = true;
                throw new NxpNfcLibException(
                        "Could not able to extract package information");
            }
            if (packageInfo.requestedPermissions == null) {
                NxpLogUtils.d(TAG, "Not able to get the requested permissions.");
                registrationFailed = true;
                throw new NxpNfcLibException(
                        "Please enable following permissions in android manifest and rebuild. \n"
                                + "1) android.permission."
                                + "ACCESS_NETWORK_STATE \n "
                                + " + 2) android.permission.INTERNET");
            }
            // Only ACCESS_NETWORK_STATE is searched for; the messages also name INTERNET, but this
            // loop does not look for it.
            for (int i = 0; i < packageInfo.requestedPermissions.length; i++) {
                if (packageInfo.requestedPermissions[i]
                        .equals("android.permission.ACCESS_NETWORK_STATE")) {
                    state = true;
                    break;
                }
            }
            if (state == false) {
                registrationFailed = true;
                throw new NxpNfcLibException(
                        "Please enable following permissions in android manifest and rebuild. \n"
                                + "1) android.permission."
                                + "ACCESS_NETWORK_STATE \n  + "
                                + "2) android.permission.INTERNET");
            }
        } catch (PackageManager.NameNotFoundException e) {
            registrationFailed = true;
            NxpLogUtils.d(TAG, "Package Name Not found.");
            throw new NxpNfcLibException("Package Name not found.");
        }
        // Every path above that leaves state false throws, so this block always runs when
        // execution gets here.
        if (state != false) {

            String android_id = Settings.Secure.getString(
                    NxpNfcLib.activity.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            String serial_no = Build.SERIAL;
            ids = new String[] { android_id, serial_no };
            NxpLogUtils.d(TAG, "Android ID: " + ids[0]);
            NxpLogUtils.d(TAG, "Build ID: " + ids[1]);
            if (null == ids || ids.length < 2) {
                registrationFailed = true;
                throw new NxpNfcLibException(
                        "Android ID and build ID are not accessible from the device.");
            }
            // registrationFailed may already be true from an earlier call or from other code in
            // the package, since the field is package-private; registration then stops here,
            // before the license check.
            if (registrationFailed) {
                throw new NxpNfcLibException(
                        "Registration failed. Please launch "
                                + "the application with valid network"
                                + "(only once) to complete the registration process OR Invalid "
                                + "Taplinx package key. No further card operations are possible");
            }
            packageSize = getApkSize(NxpNfcLib.activity);
            NxpLogUtils.d(TAG, "APK Size: " + packageSize);

            // The verifier gets a CBC-mode AES cipher from the crypto module, and checkLicense is
            // started with the stored activity.
            checker = new LicenseVerifier(
                    libraryManager.getSupportModules().getCrypto().getAESCrypto(
                            ICrypto.CryptAlgoMode.CBC));

            checker.checkLicense(NxpNfcLib.activity);
        }
    }

    private static String getApkSize(Activity mContext) {
        // Returns the byte length of the installed APK at publicSourceDir as a decimal string. An
        // unknown package name leaves size at 0, and File.length also gives 0 for a missing file.
        long size = 0;
        try {
            PackageManager packageManager = mContext.getPackageManager();

            ApplicationInfo appInfo = packageManager.getApplicationInfo(
                    mContext.getPackageName(), 0);

            File f2 = new File(appInfo.publicSourceDir);
            size = f2.length();
        } catch (PackageManager.NameNotFoundException e) {
            NxpLogUtils.d(TAG, "Package Name Not found.");
        }
        return String.valueOf(size);
    }

    public final void startForeGroundDispatch() {
        // Does nothing until registerActivity has stored an activity.
        if (null != NxpNfcLib.activity) {
            final Activity activity = NxpNfcLib.activity;
            final Intent intent = new Intent(activity,
                    activity.getClass());
            // SINGLE_TOP makes the dispatched tag arrive in the running activity's onNewIntent
            // instead of starting a new instance.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            
            final NfcAdapterLoader nfcAdapter = new NfcAdapterLoader(
                    activity);
            
            // The adapter loader runs on its own thread, and getNfcAdapter is read right after the
            // thread starts; when it yields null, dispatch is simply not enabled.
            new Thread(nfcAdapter).start();
            
            NfcAdapter adapter = nfcAdapter.getNfcAdapter();
            // With null intent filters and null tech lists, the adapter delivers every discovered
            // tag to this activity through the PendingIntent built with request code 0.
            if (null != adapter) {
                // Mutable, so the NFC service can add the tag; from Android 12 the flag is required.
                adapter.enableForegroundDispatch(activity,
                        PendingIntent.getActivity(activity.getApplicationContext(), 0,
                                intent, Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0), null, null);
            }
        }
    }

    public final void stopForeGroundDispatch() {

        // Uses the default adapter directly, without the loader thread; it does nothing before
        // registerActivity or on a device without an NFC adapter.
        if (null != NxpNfcLib.activity) {
            final Activity activity = NxpNfcLib.activity;
            NfcAdapter nfcAdapter = NfcAdapter
                    .getDefaultAdapter(activity.getApplicationContext());
            if (null != nfcAdapter) {
                nfcAdapter.disableForegroundDispatch(activity);
            }
        }
    }

    private static CardType detectPlusSL1(NfcA nfca) {
        // Returns PlusEV1SL1 or PlusSL1 when the SL1 authentication gets a 0x90 status, and
        // UnknownCard otherwise. NfcA is closed before the method returns, or an attempt is made
        // to close it when an I/O error occurs.
        byte[] response;
        try {
            nfca.connect();

            // First Authenticate with the SL1 card authentication key 0x9004 (LSB first), no
            // capabilities; only a MIFARE Plus in SL1 answers it with status 0x90.
            byte[] apdu = new byte[] {(byte) 0x70, (byte) 0x04, (byte) 0x90, (byte) 0x00};
            // transceive
            response = nfca.transceive(apdu);
           
            NxpLogUtils.d("Plus SL1", Utilities.dumpBytes(new byte[]{response[0]}));
            // Any other first byte means the card did not accept the SL1 authentication, so the
            // method closes NfcA and reports UnknownCard.
            if (response[0] == (byte) 0x90) {
                NfcAReader reader = new NfcAReader(nfca);
                AndroidApduHandler handler = new AndroidApduHandler(reader);

                libraryManager.setApduHandler(handler);

                libraryManager.setLogger(new NxpLogUtils());

                // Closing and reconnecting puts the RATS below on a new connection after the
                // authentication exchange.
                nfca.close();
                nfca.connect();
                try {
                    // RATS, then GetVersion in an I-block: only an EV1 answers it (0xAF, more frames)
                    nfca.transceive(new byte[] {(byte) 0xE0, (byte) 0x80});
                    response = nfca.transceive(new byte[] {0x02, 0x60});
                    // The status is read at index 1 because index 0 of an I-block reply holds the
                    // block's PCB byte.
                    if (response[1] == (byte) 0xAF) {
                        NxpLogUtils.e("", Utilities.dumpBytes(response));
                        nfca.close();
                        return CardType.PlusEV1SL1;
                    } else {
                        NxpLogUtils.e("Plsu SL1", Utilities.dumpBytes(response));
                        nfca.close();
                        return CardType.PlusSL1;
                    }
                } catch (Throwable t) {
                    NxpLogUtils.e("Plsu SL1", Utilities.dumpBytes(response));
                    nfca.close();
                    return CardType.PlusSL1;
                }
            }
            nfca.close();

            return CardType.UnknownCard;
        } catch (IOException e) {
            // An I/O error in connect or in the authentication exchange means no SL1 card. NfcA is
            // closed so that the later steps can connect.
            NxpLogUtils.d(TAG, e.getMessage(), e);
            try {
                nfca.close();
            } catch (IOException e1) {
                NxpLogUtils.d(TAG, e.getMessage(), e);
            }
            return CardType.UnknownCard;
        }

    }

    private static CardType detectMifareClassic(NfcA nfcA, Tag tag) throws CloneDetectedException {
        // Authenticates sector 0 with the all-0xFF default key and reads block 0 and the UID. The
        // card is flagged as a clone when either ClassicCloneDetection check accepts it; a card
        // that is not flagged goes on to isMifareClassicEV1.
        IMFClassic classic = MFClassic.get(tag);
        boolean isCloneCard = false;
        try {
            classic.getReader().connect();
            byte[] keyA = new byte[] { (byte) 0xFF, (byte) 0xFF,
                    (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF };
            try {
                classic.authenticateSectorWithKeyA(0, keyA);
            } catch (Exception e) {
                // If key A fails, the same six bytes are tried as key B. If that also throws, the
                // outer catch closes the reader and the card is treated as not a clone.
                classic.authenticateSectorWithKeyB(0, keyA);
            }

            byte[] block0Buffer = classic.readBlock(0);
            byte[] UID = classic.getUID();
            NxpLogUtils.d("ClassicUID", Utilities.dumpBytes(UID));

            // Only 7-byte UIDs go through checkNxpCard. Both checks only set isCloneCard, and the
            // reader is closed again below whatever they find.
            if (UID.length == 7 && ClassicCloneDetection.checkNxpCard(UID)) {
                try {
                    classic.getReader().close();
                } catch (Exception e) {
                    NxpLogUtils.d(TAG, e.getMessage(), e);
                }
                isCloneCard = true;
            }

            if (ClassicCloneDetection.detectCloneCard(block0Buffer)) {
                try {
                    classic.getReader().close();
                } catch (Exception e) {
                    NxpLogUtils.d(TAG, e.getMessage(), e);
                }
                isCloneCard = true;
            }

            try {
                classic.getReader().close();
            } catch (Exception e) {
                NxpLogUtils.d(TAG, e.getMessage(), e);
            }
        } catch (Exception e) {
            try {
                classic.getReader().close();
            } catch (Exception e1) {
                NxpLogUtils.d(TAG, e1.getMessage(), e1);
            }
            NxpLogUtils.d(TAG, e.getMessage(), e);
        }

        // A card that was not flagged, including one whose authentication or read failed, gets the
        // EV1 check, and its result picks MIFAREClassicEV1 or MIFAREClassic.
        if (!isCloneCard) {
            return (isMifareClassicEV1(nfcA, tag) ? CardType.MIFAREClassicEV1
                    : CardType.MIFAREClassic);
        }

        // A flagged card sends a clone analytics event. Both exception types are caught right
        // here, so a flagged card always returns UnknownCard and no exception from this block
        // reaches the caller.
        try {
            AnalyticsTracker.getInstance().sendEvent(
                    "Tag Operation!@#$%^&*!@#$%^&*Clone Detected!@#$%^&*!@#$%^&*Classic");
            byte tableValue = EMPTY_BYTE_ARRAY[12];
            throw new CloneDetectedException(decodeText((byte) (tableValue + 1),
                    tableValue, (byte) (tableValue + 1)).intern());
        } catch (CloneDetectedException | ArrayIndexOutOfBoundsException e) {
            // The clone is only reported through analytics here (also when the message table
            // cannot be read)
        }
        return CardType.UnknownCard;
    }

    private static boolean isMifareClassicEV1(NfcA nfca, Tag tag) throws CloneDetectedException {
        // Decides EV1 by total memory. A 1024-byte card needs doOriginalityCheck to pass, a
        // 4096-byte card needs the manufacturer byte of block 0 to be 0xE3 or 0xE5, and any other
        // size returns false.
        IMFClassicEV1 classic = MFClassicEV1.getClassicEV1(tag);
        boolean flag = false;

        try {
            if (classic == null) {
                NxpLogUtils.d(TAG, "mfcEV1 object is null");
            } else {
                ((MFClassicEV1) classic).getReader().connect();
                int memSize = classic.getTotalMemory();
                if (memSize == 1024) {
                    if (classic.doOriginalityCheck()) {
                        NxpLogUtils.d(TAG, "Classic EV1 1K Card detected");
                        flag = true;
                    }
                } else if (memSize == 4096) {
                    boolean isFourByteUid = nfca.getTag().getId().length == 4;
                    byte[] defaultKey = new byte[] { (byte) 0xFF, (byte) 0xFF,
                            (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF };
                    ((MFClassicEV1) classic).authenticateSectorWithKeyA(0, defaultKey);
                    byte[] block0Buffer = classic.readBlock(0);

                    // The exception raised on this path is caught below like any other error, so a
                    // clone here only makes the method return false.
                    if (ClassicCloneDetection.detectCloneCard(block0Buffer)) {
                        byte tableValue = EMPTY_BYTE_ARRAY[12];
                        throw new CloneDetectedException(decodeText((byte) (tableValue + 1),
                                tableValue, (byte) (tableValue + 1)).intern());
                    }

                    // Manufacturer byte: 8 for 4 byte UIDs, 10 otherwise
                    int manufacturerByte = 0;
                    // A null block, or one shorter than 16 bytes, leaves manufacturerByte at 0,
                    // which fails the test below. The & 0xFF makes the signed byte comparable: a
                    // stored -27 becomes 229, which is 0xE5.
                    if (block0Buffer != null && block0Buffer.length >= 16) {
                        manufacturerByte = (isFourByteUid ? block0Buffer[8] : block0Buffer[10]) & 0xFF;
                    }

                    if (manufacturerByte == 0xE3 || manufacturerByte == 0xE5) {
                        NxpLogUtils.d(TAG, "Classic EV1 4K Card detected");
                        flag = true;
                    }
                }
            }
        } catch (Exception e) {
            NxpLogUtils.d(TAG, e.getMessage(), e);
            flag = false;
        }

        // The reader is closed after every outcome while still connected, so later calls can
        // connect again.
        if (classic != null) {
            try {
                if (classic.getReader().isConnected()) {
                    classic.getReader().close();
                }
            } catch (Exception e) {
                NxpLogUtils.d(TAG, e.getMessage(), e);
            }
        }

        return flag;
    }

    private static String decodeText(short start, short end, byte minus) {
        int index = end + 4;
        byte m[] = EMPTY_BYTE_ARRAY;
        int i = -1, k = 67 - minus * 4;
        byte[] out = new byte[start * 3 + 14];
        int n = out.length - 1;
        while (true) {
            index++;
            i++;
            out[i] = (byte) k;
            if (i == n)
                break;
            k = k + m[index] - 14;
        }
        return new String(out, 0);
    }

}
