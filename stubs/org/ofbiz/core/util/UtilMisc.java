// Stand-in for the entity engine's UtilMisc: lists from single values.
package org.ofbiz.core.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class UtilMisc {
    private UtilMisc() {
    }

    public static <T> List<T> toList(T value) {
        List<T> list = new ArrayList<>();
        list.add(value);
        return list;
    }

    public static <T> List<T> toList(T first, T second) {
        return new ArrayList<>(Arrays.asList(first, second));
    }

    public static <T> List<T> toList(T first, T second, T third) {
        return new ArrayList<>(Arrays.asList(first, second, third));
    }

    public static <T> List<T> toList(T first, T second, T third, T fourth) {
        return new ArrayList<>(Arrays.asList(first, second, third, fourth));
    }
}
