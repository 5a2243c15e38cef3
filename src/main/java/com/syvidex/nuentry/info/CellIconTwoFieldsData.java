/*
 * Read-only data for a row with an icon and two text values.
 */
package com.syvidex.nuentry.info;

public class CellIconTwoFieldsData {

    private final String value1;
    private final String value2;
    /**
     * Drawable resource id for the icon, passed in as iconDrawableId.
     */
    private final int iconId;

    public CellIconTwoFieldsData(int iconDrawableId, String value1, String value2) {
        this.iconId = iconDrawableId;
        this.value1 = value1;
        this.value2 = value2;
    }

    public String getValue1() {
        return value1;
    }

    public String getValue2() {
        return value2;
    }

    public int getIconId() {
        return iconId;
    }

}
