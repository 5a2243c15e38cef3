package com.ralvelor.nfclib;

import com.ralvelor.nfclib.interfaces.IReader;

/**
 * Test helper: the library's one CustomModules instance as NxpNfcLib hands it to the card
 * factories after detection, with the APDU handler over the given (simulated) reader.
 */
public final class SimModules {

    private SimModules() {
    }

    public static CustomModules over(IReader reader) {
        LibraryManager manager = new LibraryManager();
        manager.setApduHandler(new AndroidApduHandler(reader));
        return manager.getSupportModules();
    }
}
