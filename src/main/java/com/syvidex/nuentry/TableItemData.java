/*
 * Holds a row title with an optional subtitle. The single-argument constructor leaves the subtitle
 * null, and only the title can be read back.
 */
package com.syvidex.nuentry;

public class TableItemData {
    private String title;
    private String subtitle;

    public TableItemData(String title, String subtitle){
        this.title = title;
        this.subtitle = subtitle;
    }

    public TableItemData(String title){
        this(title, null);
    }

    public String getTitle() {
        return title;
    }
}
