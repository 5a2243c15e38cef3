// Replacement for the printer SDK's DiscoveryHandler (com.zebra.sdk.printer.discovery, not served
// by a registry): written from the app's caller (PrinterManager).
package com.zebra.sdk.printer.discovery;

public interface DiscoveryHandler {

    void foundPrinter(DiscoveredPrinter printer);

    void discoveryFinished();

    void discoveryError(String message);
}
