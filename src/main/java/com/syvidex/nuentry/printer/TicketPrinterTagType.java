/*
 * Label kind; only Wristband adds the customer ID and ID number to the printed lines.
 */
package com.syvidex.nuentry.printer;

public enum TicketPrinterTagType {
    Badge,
    Wristband
}
