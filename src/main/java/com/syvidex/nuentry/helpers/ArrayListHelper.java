/*
 * Lets a list that may still be null be grown in one call. The caller keeps the returned list,
 * which is a new ArrayList only when the given one was null.
 */
package com.syvidex.nuentry.helpers;

import java.util.ArrayList;
import java.util.List;

public class ArrayListHelper {

    /**
     * Adds the item to the list, creating the list first when it is null, and returns the list.
     */
    public static <T> List<T> addToOptionalArray(List<T> list, T item) {
        if (list == null) {
            list = new ArrayList<>();
        }
        list.add(item);
        return list;
    }
}
