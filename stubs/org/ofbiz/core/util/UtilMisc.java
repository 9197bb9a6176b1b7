// Stand-in for the entity engine's UtilMisc: lists from single values.
package org.ofbiz.core.util;

import java.util.ArrayList;
import java.util.List;

public final class UtilMisc {
    private UtilMisc() {
    }

    public static <T> List<T> toList(T value) {
        List<T> list = new ArrayList<>();
        list.add(value);
        return list;
    }
}
