/*
 * Pairs an admission outcome with printable data for the admitted tickets. The status is fixed by
 * the constructor, while the printable list stays null until setTicketsPrintableData is called.
 */
package com.syvidex.nuentry.models.tickets.admission;

import com.syvidex.nuentry.printer.TicketPrintableData;

import java.util.List;

public class TicketAdmissionResult {
    private final TicketAdmissionStatus status;
    private List<TicketPrintableData> ticketsPrintableData;

    public TicketAdmissionResult(TicketAdmissionStatus status) {
        this.status = status;
    }

    public TicketAdmissionStatus getStatus() {
        return status;
    }

    public List<TicketPrintableData> getTicketsPrintableData() {
        return ticketsPrintableData;
    }

    public void setTicketsPrintableData(List<TicketPrintableData> ticketsPrintableData) {
        this.ticketsPrintableData = ticketsPrintableData;
    }
}
