// Replacement for the printer SDK's PrinterStatus (com.zebra.sdk.printer, not served by a
// registry): written from the app's caller (PrinterManager), called members only.
package com.zebra.sdk.printer;

import com.zebra.sdk.comm.ConnectionException;

public class PrinterStatus {

    public final boolean isReadyToPrint;
    public final int labelLengthInDots;

    /**
     * Reads the answer to the ZPL host status query (~HS). First string: paper out (field 1),
     * pause (2), label length in dots (3), buffer full (5); second string: head open (2), ribbon
     * out (3). The printer is ready when none of those flags is set.
     */
    PrinterStatus(String answer) throws ConnectionException {
        String[] strings = answer.split("[\\x02\\x03]\\s*");
        try {
            String[] first = strings[1].split(",");
            String[] second = strings[3].split(",");
            labelLengthInDots = Integer.parseInt(first[3].trim());
            // Only these five flags count here; the SDK's PrinterStatus also reports each one,
            // such as isPaperOut, as a field.
            isReadyToPrint = first[1].equals("0") && first[2].equals("0") && first[5].equals("0")
                    && second[2].equals("0") && second[3].equals("0");
        } catch (RuntimeException e) {
            throw new ConnectionException("Malformed printer status: " + answer);
        }
    }
}
