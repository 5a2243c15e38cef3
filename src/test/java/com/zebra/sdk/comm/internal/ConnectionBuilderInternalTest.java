package com.zebra.sdk.comm.internal;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.printer.ZebraPrinterFactory;

import org.junit.Test;

import stubs.printer.PrinterStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * A printer connection built from a "host:port" string.
 */
public class ConnectionBuilderInternalTest {

    @Test
    public void buildConnectsToThePrinterNamedByTheString() throws Exception {
        try (PrinterStandIn printer = new PrinterStandIn(622, true)) {
            Connection connection = ConnectionBuilderInternal.build(printer.getAddress());

            connection.open();
            assertEquals(622, ZebraPrinterFactory.getInstance(connection).getCurrentStatus().labelLengthInDots);
            connection.close();
        }
    }

    @Test
    public void buildReportsThePrinterItCouldNotOpen() throws Exception {
        PrinterStandIn printer = new PrinterStandIn(622, true);
        // Closing first leaves an address that nothing listens on, so build fails while it tries
        // to open the connection.
        printer.close();
        try {
            ConnectionBuilderInternal.build(printer.getAddress());
            fail();
        } catch (ConnectionException e) {
            assertEquals("Could not open device using implicit connection string, attempted TCP:" + printer.getAddress(),
                    e.getMessage());
        }
    }

    @Test
    public void buildRefusesAStringItCannotUse() {
        // These are a string with one field too many, an empty string and a port that is not a
        // number.
        for (String unusable : new String[]{"TCP:127.0.0.1:9100:1", "", "TCP:127.0.0.1:port"}) {
            try {
                ConnectionBuilderInternal.build(unusable);
                fail(unusable);
            } catch (ConnectionException expected) {
            }
        }
    }
}
