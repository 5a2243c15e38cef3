/*
 * Tracks the selected network label printer, searches the network for printers and prints ticket
 * labels. Discovery runs through the printer SDK's NetworkDiscoverer and reports a list of
 * PrinterConfiguration values on the main thread; the settings dialog stores one and passes its
 * JSON to switchPrinter. Printing opens a TCP connection on a new thread and reads the printer's
 * status. It then picks the one of four ZPL templates whose label length in dots is nearest, and
 * sends each ticket as a filled-in template. The selection starts from the stored preference.
 */
package com.syvidex.nuentry.printer;

import android.util.Log;

import com.syvidex.nuentry.App;
import com.syvidex.nuentry.TimeHelper;
import com.syvidex.nuentry.helpers.Completion;
import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.TcpConnection;
import com.zebra.sdk.printer.PrinterStatus;
import com.zebra.sdk.printer.ZebraPrinter;
import com.zebra.sdk.printer.ZebraPrinterFactory;
import com.zebra.sdk.printer.discovery.DiscoveredPrinter;
import com.zebra.sdk.printer.discovery.DiscoveryException;
import com.zebra.sdk.printer.discovery.DiscoveryHandler;
import com.zebra.sdk.printer.discovery.NetworkDiscoverer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PrinterManager {

    /**
     * Key in each discovered printer's data map that holds the name shown in the dialog.
     */
    public static final String DNS_NAME = "DNS_NAME";
    private PrinterConfiguration selectedPrinter;
    private boolean printerEnabled;
    /**
     * Templates are checked in index order, and a tie in the label-length match goes to the
     * earlier one.
     */
    private final PrinterTagFormat[] printFormats;
    /**
     * Replaced at the start of each search. The list passed to the completion is this same object.
     */
    private List<PrinterConfiguration> availablePrinters = new ArrayList<>();

    public PrinterManager() {
        // Each template is ZPL from ^XA to ^XZ, with five %s slots filled in order: barcode
        // (inside a QR code field), event name, dates, customer name and ticket type. The last
        // number is the label length in dots that getFormatBasedOnLabelLength compares with the
        // printer's reported length. Wristband templates use rotated fonts (^A0R) and label
        // templates normal ones (^A0N).
        PrinterTagFormat format1 = new PrinterTagFormat("HC100 Wristband (254mm x 25mm)", "^XA" +
                "^POI" +
                "^FO55,400" +
                "^BQN,2,10" +
                "^FDHA,%s^FS" +
                "^A0R,50,50" +
                "^FO230,800^FD%s^FS"+
                "^A0R,40,40"+
                "^FO175,800^FD%s^FS"+
                "^A0R,60,60"+
                "^FO100,800^FD%s^FS"+
                "^A0R,50,50"+
                "^FO40,800^FD%s"+
                "^XZ", TicketPrinterTagType.Wristband, 2862);
        PrinterTagFormat format2 = new PrinterTagFormat("GX420 Wristband (254mm x 25mm)", "^XA" +
                "^POI" +
                "^FO340,1310" +
                "^BQN,2,7" +
                "^FDHA,%s^FS" +
                "^A0R,40,40"+
                "^FO450,1520^FD%s^FS" +
                "^A0R,40,40"+
                "^FO410,1520^FD%s^FS" +
                "^A0R,40,40"+
                "^FO370,1520^FD%s^FS" +
                "^A0R,40,40"+
                "^FO330,1520^FD%s" +
                "^XZ", TicketPrinterTagType.Wristband, 2185);
        PrinterTagFormat format3 = new PrinterTagFormat("GX420 Label 1 (76mm x 51mm)", "^XA" +
                "^POI" +
                "^FO350,270" +
                "^BQN,2,5" +
                "^FDHA,%s^FS" +
                "^A0N,30,30"+
                "^FO150,30^FD%s^FS" +
                "^A0N,30,30"+
                "^FO150,100^FD%s^FS" +
                "^A0N,30,30"+
                "^FO150,175^FD%s^FS" +
                "^A0N,30,30"+
                "^FO150,240^FD%s" +
                "^XZ", TicketPrinterTagType.Badge, 416);
        PrinterTagFormat format4 = new PrinterTagFormat("GX420 Label 2 (102mm x 76mm)", "^XA" +
                "^POI" +
                "^FO530,130" +
                "^BQN,2,10" +
                "^FDHA,%s^FS" +
                "^A0N,40,40"+
                "^FO50,50^FD%s^FS" +
                "^A0N,40,40"+
                "^FO50,230^FD%s^FS" +
                "^A0N,40,40"+
                "^FO50,400^FD%s^FS" +
                "^A0N,40,40"+
                "^FO50,500^FD%s" +
                "^XZ", TicketPrinterTagType.Badge, 622);
        printFormats = new PrinterTagFormat[]{format1, format2, format3, format4};
        // Read only here; later changes arrive through switchPrinter.
        selectedPrinter = printerFromPreferences();
    }

    private PrinterConfiguration printerFromPreferences() {
        String printerString = App.getPreferences().getPrinter();
        return PrinterConfiguration.fromString(printerString);
    }

    public void searchForPrinters(final Completion<List<PrinterConfiguration>> completion) {
        availablePrinters = new ArrayList<>();
        DiscoveryHandler discoveryHandler = new DiscoveryHandler() {
            // Collects hits until discoveryFinished converts them all at once.
            List<DiscoveredPrinter> printers = new ArrayList<>();

            public void foundPrinter(final DiscoveredPrinter printer) {
                printers.add(printer);
                Log.d("printer discovered",String.valueOf(printer.getDiscoveryDataMap().get(DNS_NAME)));
            }

            public void discoveryFinished() {
                List<PrinterConfiguration> discoveredPrinters = new ArrayList<>();
                for (final DiscoveredPrinter printer : printers) {
                    Log.d("printer",printer.toString());
                    String dnsName = printer.getDiscoveryDataMap().get(DNS_NAME);
                    // Defaults to 9100 when PORT_NUMBER is missing or not a number:
                    // Integer.parseInt throws in both cases, and the catch keeps the default.
                    int port = 9100;
                    try {
                        String portString = printer.getDiscoveryDataMap().get("PORT_NUMBER");
                        port = Integer.parseInt(portString);
                    } catch (Exception e) {}
                    String address = printer.address;
                    PrinterConfiguration availablePrinter = new PrinterConfiguration(dnsName,address, port);
                    discoveredPrinters.add(availablePrinter);
                }
                availablePrinters = discoveredPrinters;
                System.out.println("Discovered " + printers.size() + " printers.");
                // The completion runs through runOnMain, so callers such as the settings dialog
                // can touch views in it.
                App.getInstance().runOnMain(new Runnable() {
                    public void run() {
                        completion.run(availablePrinters);
                    }
                });
            }

            public void discoveryError(String message) {
                System.out.println("An error occurred during discovery : " + message);
                App.getInstance().runOnMain(new Runnable() {
                    public void run() {
                        completion.run(new ArrayList<>());
                    }
                });
            }
        };
        try {
            System.out.println("Starting printer discovery.");
            // If discovery cannot start, the catch reports it through discoveryError, so the
            // completion still receives an empty list.
            NetworkDiscoverer.findPrinters(discoveryHandler);
        } catch (DiscoveryException e) {
            e.printStackTrace();
            discoveryHandler.discoveryError(e.getMessage());
        }
    }

    public boolean isPrinterEnabled() {
        // Equality compares addresses, so any selection with an empty address, including Not
        // connected, counts as disabled.
        return selectedPrinter != null && !selectedPrinter.equals(PrinterConfiguration.getNotConnectedPrinter());
    }

    public void printTicketWithData(TicketPrintableData printableData) {
        ArrayList<TicketPrintableData> printData = new ArrayList<>();
        printData.add(printableData);
        printTickets(printData);
    }

    /**
     * Returns at once. Printing happens on a new thread, and exceptions there are printed or
     * dropped, so the caller gets no result.
     */
    public void printTickets(final List<TicketPrintableData> ticketsPrintableData) {
        if (selectedPrinter == null) {
            Log.e("printer","priter not selected");
            return;
        }
        new Thread(new Runnable() {
            public void run() {
                try {
                    String ipAddress = selectedPrinter.getAddress();
                    int port = selectedPrinter.getPort();
                    Connection conn = new TcpConnection(ipAddress, port);
                    connectAndPrint(conn, ticketsPrintableData);
                } catch (Exception e) {
                }
            }
        }).start();
    }

    /**
     * Nothing prints unless the printer reports ready. One template, chosen from the printer's
     * reported label length, is used for the whole batch.
     */
    private void connectAndPrint(Connection conn, List<TicketPrintableData> printData) {
        try {
            conn.open();
            ZebraPrinter zebraPrinter = ZebraPrinterFactory.getInstance(conn);
            PrinterStatus printer_status = zebraPrinter.getCurrentStatus();
            if (printer_status.isReadyToPrint) {
                int length = printer_status.labelLengthInDots;
                PrinterTagFormat format = getFormatBasedOnLabelLength(length);
                for (TicketPrintableData printableData : printData) {
                    printTicketWithPrinter(zebraPrinter, printableData, format);
                }
            }
            Thread.sleep(500);
            conn.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void printTicketWithPrinter(ZebraPrinter zebraPrinter, TicketPrintableData printableData, PrinterTagFormat format) {
        String barcode = printableData.barcode;
        String eventName = printableData.eventName;
        Date startTime = printableData.startTime;
        Date endTime = printableData.endTime;
        String times = "";
        // Dates print only when both ends are known. A one-day event shows a single date;
        // otherwise start and end are joined by " - ".
        if (startTime != null && endTime != null) {
            String starts = TimeHelper.localDayMonth(startTime);
            String ends = TimeHelper.localDayMonth(endTime);
            if (starts.equals(ends)) {
                times = starts;
            } else {
                times = starts + " - " + ends;
            }
        }
        String customerName = printableData.customerName;
        String ticketType = printableData.getTicketType();
        // Only wristband templates get the customer ID appended to the name and the ID number
        // appended to the ticket type; badges print them unchanged.
        if (format.tagType == TicketPrinterTagType.Wristband) {
            if (printableData.customerId != null  && printableData.customerId.length() > 0) {
                customerName += " - CustID: " + printableData.customerId;
            }
        }
        String passportId = null;
        if (printableData.passport != null && printableData.passport.length() > 0) {
            passportId = printableData.passport;
        }
        // A national ID replaces the passport when both are set. Passport "P1" with national ID
        // "N2" on ticket type "Adult" prints "Adult - IDNo: N2".
        if (printableData.nationalId != null && printableData.nationalId.length() > 0) {
            passportId = printableData.nationalId;
        }
        if (format.tagType == TicketPrinterTagType.Wristband) {
            if (passportId != null) {
                ticketType += " - IDNo: " + passportId;
            }
        }
        try {
            // The argument order must match the template's %s slots. getBytes uses the platform
            // default charset.
            zebraPrinter.getConnection().write(String.format(format.value, barcode, eventName, times, customerName, ticketType).getBytes());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Picks the template with the smallest distance to the printer's length. For 2200 dots the
     * distances are 662, 15, 1784 and 1578, so the GX420 wristband wins. For 500 they are 2362,
     * 1685, 84 and 122, so GX420 Label 1 wins.
     */
    private PrinterTagFormat getFormatBasedOnLabelLength(int length) {
        int minDifference = Integer.MAX_VALUE;
        int selectedTag = -1;
        for (int i = 0; i < this.printFormats.length; i++) {
            int difference = Math.abs(length - printFormats[i].length);
            if (difference < minDifference) {
                selectedTag = i;
                minDifference = difference;
            }
        }
        PrinterTagFormat format;
        if (selectedTag >= 0) {
            format = printFormats[selectedTag];
        } else {
            Log.e("printer","no format found");
            format = printFormats[0];
        }
        return format;
    }

    public void switchPrinter(String printerString) {
        // Null or unparseable input selects Not connected, which isPrinterEnabled reports as
        // disabled.
        selectedPrinter = PrinterConfiguration.fromString(printerString);
    }
}
