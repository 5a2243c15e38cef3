/*
 * Holds the helpers the card classes ask for. The utility is one static object shared by all,
 * while the logger, crypto engine and APDU handler are instance fields that start null and change
 * only through the package-private setters. A caller of getTransceive therefore gets null until a
 * tag has been handed over, and a later tag replaces the handler for everyone holding this object.
 */
package com.ralvelor.nfclib;

import com.ralvelor.nfclib.defaultimpl.Utility;
import com.ralvelor.nfclib.interfaces.ICrypto;
import com.ralvelor.nfclib.interfaces.ILogger;
import com.ralvelor.nfclib.interfaces.IUtility;

/**
 * The modules the card classes work with: the utility helpers, the logger, the crypto engines
 * and the APDU handler of the tag currently connected. The library keeps one instance, which
 * {@link LibraryManager} hands out and updates.
 */
public class CustomModules {

    /**
     * Static, so getUtility works without an instance; the same object is handed to the crypto
     * engine.
     */
    private static final IUtility utility = new Utility();

    private ILogger logger = null;

    private ICrypto crypto = null;

    private AndroidApduHandler transceive = null;

    CustomModules() {
        super();
    }

    public static IUtility getUtility() {
        return utility;
    }

    public ILogger getLogger() {
        return logger;
    }

    public ICrypto getCrypto() {
        return crypto;
    }

    /**
     * @return the APDU handler of the tag detected last
     */
    public AndroidApduHandler getTransceive() {
        return transceive;
    }

    void setLogger(ILogger logger) {
        this.logger = logger;
    }

    void setCrypto(ICrypto crypto) {
        this.crypto = crypto;
    }

    void setTransceive(AndroidApduHandler transceive) {
        this.transceive = transceive;
    }
}
