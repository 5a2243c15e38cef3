/*
 * Holds the three texts of one info row: a name, its attendance and its percentage, all fixed at
 * construction. CellTicketTotalData reuses it for the total row.
 */
package com.syvidex.nuentry.info;

public class CellGuestData {

    private final String name;
    private final String attendance;
    private final String percentage;

    public CellGuestData(String name, String attendance, String percentage) {
        this.name = name;
        this.attendance = attendance;
        this.percentage = percentage;
    }

    public String getName() {
        return name;
    }

    public String getAttendance() {
        return attendance;
    }

    public String getPercentage() {
        return percentage;
    }

}
