/*
 * Adds nothing to CellGuestData; the separate class only distinguishes the total row by type.
 */
package com.syvidex.nuentry.info;

/**
 * The total row under the ticket types; it holds what a guest-list row holds.
 */
public class CellTicketTotalData extends CellGuestData {

    public CellTicketTotalData(String name, String attendance, String percentage) {
        super(name, attendance, percentage);
    }

}
