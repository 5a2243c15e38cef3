/*
 * Holds a header title and a list of items for one table section. Both stay null until their
 * setters run, and the list is kept by reference, so later changes to it show through getItems.
 */
package com.syvidex.nuentry;

import java.util.List;

public class TableSectionData<T> {
    private String headerTitle;
    private List<T> items;

    public List<T> getItems() {
        return items;
    }

    public String getHeaderTitle() {
        return headerTitle;
    }

    public void setHeaderTitle(String headerTitle) {
        this.headerTitle = headerTitle;
    }

    public void setItems(List<T> items) {
        this.items = items;
    }
}
