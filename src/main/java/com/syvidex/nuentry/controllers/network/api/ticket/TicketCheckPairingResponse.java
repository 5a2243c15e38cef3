package com.syvidex.nuentry.controllers.network.api.ticket;

/**
 * Answer to checking whether a barcode and a tag are paired; same shape as a pairing answer.
 */
public class TicketCheckPairingResponse extends TicketPairingResponse {
}
