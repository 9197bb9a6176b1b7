// Stand-in for the entity engine's UtilMisc: lists from single values, maps from keys and values.
package org.ofbiz.core.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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

    /** A map of the keys and values that alternate in the arguments. */
    public static Map<String, Object> toMap(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
