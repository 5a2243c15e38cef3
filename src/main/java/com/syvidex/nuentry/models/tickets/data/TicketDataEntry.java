/*
 * Holds one results-screen row: an icon drawable id plus up to three text values. All fields are
 * final, so a row is fixed once built. The three-argument constructor delegates to the full one
 * and leaves the third value null. Serializable lets rows be written as Java serialized objects.
 */
package com.syvidex.nuentry.models.tickets.data;

import java.io.Serializable;

// this is the entry for the results screen
public class TicketDataEntry implements Serializable {

    private final int iconId;
    private final String value1;
    private final String value2;
    private final String value3;

    public TicketDataEntry(int iconDrawableId, String val1, String val2, String val3)
    {
        this.iconId = iconDrawableId;
        this.value1 = val1;
        this.value2 = val2;
        this.value3 = val3;
    }

    public TicketDataEntry(int iconDrawableId, String val1, String val2)
    {
        this(iconDrawableId, val1, val2, null);
    }

    public String getValue1()
    {
        return value1;
    }

    public String getValue2()
    {
        return value2;
    }

    public String getValue3()
    {
        return value3;
    }

    public int getIconId()
    {
        return iconId;
    }
}
