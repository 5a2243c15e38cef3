package com.syvidex.nuentry.info;

public class CellTicketTotalData {

    private final String name;
    private final String attendance;
    private final String percentage;

    public CellTicketTotalData(String name, String attendance, String percentage) {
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
