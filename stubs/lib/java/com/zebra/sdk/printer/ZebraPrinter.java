// Replacement for the printer SDK's ZebraPrinter (com.zebra.sdk.printer, not served by a
// registry): written from the app's caller (PrinterManager), called members only.
package com.zebra.sdk.printer;

import com.zebra.sdk.comm.ConnectionException;

public interface ZebraPrinter {

    /**
     * Asks the printer for its status now.
     */
    PrinterStatus getCurrentStatus() throws ConnectionException;

    /**
     * Sends the given format to the printer. The app hands over complete labels and no variables.
     */
    void printStoredFormat(String format, String[] vars) throws ConnectionException;
}
