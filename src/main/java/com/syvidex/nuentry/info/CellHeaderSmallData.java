/*
 * Holds the text for a small header row, fixed at construction.
 */
package com.syvidex.nuentry.info;

public class CellHeaderSmallData {

    private String header;

    public CellHeaderSmallData(String name) {
        this.header = name;
    }

    public String getHeader() {
        return header;
    }

}
