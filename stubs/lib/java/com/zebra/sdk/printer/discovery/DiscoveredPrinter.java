// Replacement for the printer SDK's DiscoveredPrinter (com.zebra.sdk.printer.discovery, not served
// by a registry): written from the app's caller (PrinterManager), called members only.
package com.zebra.sdk.printer.discovery;

import java.util.Map;

public class DiscoveredPrinter {

    public final String address;
    private final Map<String, String> discoveryData;

    public DiscoveredPrinter(String address, Map<String, String> discoveryData) {
        this.address = address;
        this.discoveryData = discoveryData;
    }

    /**
     * Keys: ADDRESS, PORT_NUMBER, DNS_NAME.
     */
    public Map<String, String> getDiscoveryDataMap() {
        return discoveryData;
    }

    @Override
    public String toString() {
        return address;
    }
}
