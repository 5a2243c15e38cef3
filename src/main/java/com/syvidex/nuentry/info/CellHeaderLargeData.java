/*
 * Holds the text for a large header row, fixed at construction.
 */
package com.syvidex.nuentry.info;

public class CellHeaderLargeData {

    private String header;

    public CellHeaderLargeData(String name) {
        this.header = name;
    }

    public String getHeader() {
        return header;
    }

}
