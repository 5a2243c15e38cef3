/*
 * Fills the shared CustomModules in a static initializer that runs on first use of the class, so
 * the defaults are in place before any LibraryManager exists. Every instance then writes into that
 * same object.
 */
package com.ralvelor.nfclib;

import com.ralvelor.nfclib.defaultimpl.Crypto;
import com.ralvelor.nfclib.interfaces.ILogger;
import com.ralvelor.nfclib.utils.NxpLogUtils;

/**
 * Owns the library's single {@link CustomModules} instance: it sets the default crypto and
 * logger, and replaces the APDU handler and the logger when a tag is detected.
 */
class LibraryManager {

    private static final CustomModules modules = new CustomModules();

    static {
        // The crypto engine gets the same static utility object the card classes use.
        modules.setCrypto(new Crypto(CustomModules.getUtility()));
        // Default logger; setLogger replaces it for every holder of the modules.
        modules.setLogger(new NxpLogUtils());
    }

    LibraryManager() {
        super();
    }

    /**
     * @return always the same instance, so that a reference kept by a caller sees later changes
     */
    CustomModules getSupportModules() {
        return modules;
    }

    void setApduHandler(AndroidApduHandler handler) {
        modules.setTransceive(handler);
    }

    void setLogger(ILogger logger) {
        modules.setLogger(logger);
    }
}
