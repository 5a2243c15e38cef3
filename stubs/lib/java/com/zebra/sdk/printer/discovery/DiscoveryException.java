// Replacement for the printer SDK's DiscoveryException (com.zebra.sdk.printer.discovery, not
// served by a registry): written from the app's caller (PrinterManager).
package com.zebra.sdk.printer.discovery;

public class DiscoveryException extends Exception {

    public DiscoveryException(String message) {
        super(message);
    }
}
