// Stand-in for the entity engine's EntityOperator: how a field is compared with a value.
package org.ofbiz.core.entity;

import java.util.Collection;
import java.util.Objects;
import java.util.function.BiPredicate;

public final class EntityOperator {
    public static final EntityOperator IN = new EntityOperator((field, value) -> ((Collection<?>) value).stream()
            .anyMatch(candidate -> Objects.equals(String.valueOf(candidate), String.valueOf(field))));

    private final BiPredicate<Object, Object> test;

    private EntityOperator(BiPredicate<Object, Object> test) {
        this.test = test;
    }

    boolean matches(Object fieldValue, Object value) {
        return test.test(fieldValue, value);
    }
}
