/*
 * Immutable print template: a ZPL string with %s slots, its label kind and the label length in
 * dots used to match a printer.
 */
package com.syvidex.nuentry.printer;

public class PrinterTagFormat {

    public final String name;
    public final TicketPrinterTagType tagType;
    public final String value;
    public final int length;

    public PrinterTagFormat(String name, String value, TicketPrinterTagType tagType, int length)  {
        this.name = name;
        this.value = value;
        this.tagType = tagType;
        this.length = length;
    }
}
