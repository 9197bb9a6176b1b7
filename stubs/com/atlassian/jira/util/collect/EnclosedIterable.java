// Stand-in for Jira's EnclosedIterable: a sequence of values handed out by a manager, here over a list.
package com.atlassian.jira.util.collect;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

public class EnclosedIterable<T> {
    private final List<T> values;

    public EnclosedIterable(Collection<? extends T> values) {
        this.values = new ArrayList<>(values);
    }

    /** Turns an EnclosedIterable into a list of its values. */
    public static class ListResolver<T> implements Function<EnclosedIterable<T>, List<T>> {
        @Override
        public List<T> apply(EnclosedIterable<T> iterable) {
            return new ArrayList<>(iterable.values);
        }
    }

    public static final class Functions {
        private Functions() {
        }

        public static <T> List<T> toList(EnclosedIterable<T> iterable) {
            return new ListResolver<T>().apply(iterable);
        }
    }
}
