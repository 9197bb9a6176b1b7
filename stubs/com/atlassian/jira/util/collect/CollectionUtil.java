// Stand-in for Jira's CollectionUtil: maps every value of a sequence to a list.
package com.atlassian.jira.util.collect;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public final class CollectionUtil {
    private CollectionUtil() {
    }

    public static <T, R> List<R> transform(Iterable<T> values, Function<? super T, ? extends R> mapper) {
        List<R> result = new ArrayList<>();
        for (T value : values) {
            result.add(mapper.apply(value));
        }
        return result;
    }
}
