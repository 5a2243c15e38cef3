/*
 * Holds one network printer (display name, address, port) and round-trips it through a JSON string
 * with Gson; the chosen printer is stored as a preference in that form. Equality looks only at the
 * address, so the Not connected entry (address "") matches any configuration with an empty
 * address.
 */
package com.syvidex.nuentry.printer;

import com.google.gson.Gson;

public class PrinterConfiguration {

    private String dnsName;
    private String address;
    private int port;

    public static PrinterConfiguration getNotConnectedPrinter() {
        return new PrinterConfiguration("Not connected","", 0);
    }

    /**
     * JSON that fails to parse is swallowed, and Gson returns null for null or empty input. Both
     * cases yield the Not connected entry, so callers never get null.
     */
    public static PrinterConfiguration fromString(String data) {
        PrinterConfiguration printerConfiguration = null;
        try {
            Gson gson = new Gson();
            printerConfiguration = gson.fromJson(data, PrinterConfiguration.class);
        } catch (Exception e) {}
        if (printerConfiguration == null) {
            printerConfiguration = getNotConnectedPrinter();
        }
        return printerConfiguration;
    }

    public PrinterConfiguration(String dnsName, String address, int port) {
        this.dnsName = dnsName;
        this.address = address;
        this.port = port;
    }

    /**
     * Names and ports are ignored: two entries with the same address but different ports are
     * equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof PrinterConfiguration)) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        PrinterConfiguration rhs = (PrinterConfiguration) obj;
        if (address == null) {
            return rhs.address == null;
        } else {
            return address.equals(rhs.address);
        }
    }

    public String getDnsName() {
        return dnsName;
    }

    /**
     * Returns an empty string if serialization throws.
     */
    public String serializeToString() {
        String jsonString = "";
        try {
            Gson gson = new Gson();
            jsonString = gson.toJson(this);
        } catch (Exception e) {}
        return jsonString;
    }

    public String getAddress() {
        return address;
    }

    public int getPort() {
        return port;
    }
}
