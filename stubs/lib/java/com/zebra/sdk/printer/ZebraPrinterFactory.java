// Replacement for the printer SDK's ZebraPrinterFactory (com.zebra.sdk.printer, not served by a
// registry): written from the app's caller (PrinterManager), called members only.
package com.zebra.sdk.printer;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public class ZebraPrinterFactory {

    private static final long STATUS_TIMEOUT = 5000;

    /**
     * Asks the printer on the open connection for its status; a printer that answers the ZPL
     * status query is returned as a ZPL printer.
     */
    public static ZebraPrinter getInstance(Connection connection) throws ConnectionException {
        // Always a ZPL printer here; the SDK's factory also detects CPCL printers and returns them
        // as such.
        ZplPrinter printer = new ZplPrinter(connection);
        printer.getCurrentStatus();
        return printer;
    }

    private static class ZplPrinter implements ZebraPrinter {
        private final Connection connection;

        ZplPrinter(Connection connection) {
            this.connection = connection;
        }

        @Override
        public PrinterStatus getCurrentStatus() throws ConnectionException {
            connection.write("~HS".getBytes(StandardCharsets.US_ASCII));
            // The answer is three STX...ETX strings.
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            int strings = 0;
            long deadline = System.currentTimeMillis() + STATUS_TIMEOUT;
            while (strings < 3) {
                if (System.currentTimeMillis() > deadline) {
                    throw new ConnectionException("No status answer from the printer");
                }
                for (byte b : connection.read()) {
                    answer.write(b);
                    if (b == 0x03) {
                        strings++;
                    }
                }
            }
            return new PrinterStatus(answer.toString());
        }

        @Override
        public Connection getConnection() {
            return connection;
        }
    }
}
