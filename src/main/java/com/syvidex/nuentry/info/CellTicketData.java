/*
 * Holds one ticket-type row as display texts plus the type id and an active flag, all fixed at
 * construction. Unlike CellGuestData, it carries the type id besides the texts.
 */
package com.syvidex.nuentry.info;

public class CellTicketData {

    private final String name;
    /**
     * Id of the ticket type this row counts.
     */
    private final String typeId;
    private final String attendance;
    private final String percentage;
    /**
     * Whether the ticket type is allowed on this device
     */
    private final boolean active;

    public CellTicketData(String name, String typeId, String attendance, String percentage, boolean active) {
        this.name = name;
        this.typeId = typeId;
        this.attendance = attendance;
        this.percentage = percentage;
        this.active = active;
    }

    public String getName() {
        return name;
    }

    public String getTypeId() {
        return typeId;
    }

    public String getAttendance() {
        return attendance;
    }

    public String getPercentage() {
        return percentage;
    }

    public boolean getActive() {
        return active;
    }

}
