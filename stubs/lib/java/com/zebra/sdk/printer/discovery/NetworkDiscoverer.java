// Replacement for the printer SDK's NetworkDiscoverer (com.zebra.sdk.printer.discovery, not served
// by a registry): written from the app's caller (PrinterManager), called members only. It probes
// the addresses named by the system property "zebra.discovery.addresses" ("host[:port]" entries,
// comma separated, port 9100 when left out); runs and tests point it at this machine.
package com.zebra.sdk.printer.discovery;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.comm.TcpConnection;
import com.zebra.sdk.printer.ZebraPrinterFactory;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NetworkDiscoverer {

    public static final String ADDRESSES_PROPERTY = "zebra.discovery.addresses";

    /**
     * Starts discovery and returns; each address that answers a printer status query is reported
     * to the handler from a background thread, then discoveryFinished is called.
     */
    public static void findPrinters(final DiscoveryHandler handler) throws DiscoveryException {
        final List<String[]> targets = new ArrayList<>();
        // With the property unset, nothing is probed and only discoveryFinished is called; the SDK
        // instead sends its request to the local broadcast address.
        for (String entry : System.getProperty(ADDRESSES_PROPERTY, "").split(",")) {
            if (entry.trim().isEmpty()) {
                continue;
            }
            String[] hostAndPort = entry.trim().split(":");
            if (hostAndPort.length > 2 || (hostAndPort.length == 2 && !hostAndPort[1].matches("\\d+"))) {
                throw new DiscoveryException("Invalid discovery address: " + entry);
            }
            targets.add(new String[]{hostAndPort[0], hostAndPort.length == 2 ? hostAndPort[1] : "9100"});
        }
        new Thread(new Runnable() {
            public void run() {
                for (String[] target : targets) {
                    DiscoveredPrinter printer = probe(target[0], Integer.parseInt(target[1]));
                    if (printer != null) {
                        handler.foundPrinter(printer);
                    }
                }
                handler.discoveryFinished();
            }
        }).start();
    }

    private static DiscoveredPrinter probe(String host, int port) {
        Connection connection = new TcpConnection(host, port);
        try {
            connection.open();
            ZebraPrinterFactory.getInstance(connection);
            InetAddress inetAddress = InetAddress.getByName(host);
            Map<String, String> data = new HashMap<>();
            data.put("ADDRESS", inetAddress.getHostAddress());
            data.put("PORT_NUMBER", String.valueOf(port));
            data.put("DNS_NAME", inetAddress.getHostName());
            return new DiscoveredPrinter(inetAddress.getHostAddress(), data);
        } catch (Exception e) {
            return null;
        } finally {
            try {
                connection.close();
            } catch (ConnectionException ignored) {
            }
        }
    }
}
