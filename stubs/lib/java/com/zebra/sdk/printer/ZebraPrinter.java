// Replacement for the printer SDK's ZebraPrinter (com.zebra.sdk.printer, not served by a
// registry): written from the app's caller (PrinterManager), called members only.
package com.zebra.sdk.printer;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;

public interface ZebraPrinter {

    /**
     * Asks the printer for its status now.
     */
    PrinterStatus getCurrentStatus() throws ConnectionException;

    /**
     * The connection this printer was made on; the app writes its labels to it.
     */
    Connection getConnection();
}
