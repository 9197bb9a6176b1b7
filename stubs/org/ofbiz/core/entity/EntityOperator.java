// Stand-in for the entity engine's EntityOperator: how a field is compared with a value.
package org.ofbiz.core.entity;

import java.util.Collection;
import java.util.Objects;
import java.util.function.BiPredicate;
import java.util.regex.Pattern;

public final class EntityOperator {
    public static final EntityOperator EQUALS = new EntityOperator((field, value) -> Objects.equals(text(field), text(value)));
    public static final EntityOperator NOT_EQUAL = new EntityOperator((field, value) -> !Objects.equals(text(field), text(value)));
    public static final EntityOperator GREATER_THAN_EQUAL_TO = new EntityOperator((field, value) -> compare(field, value) >= 0);
    public static final EntityOperator LESS_THAN_EQUAL_TO = new EntityOperator((field, value) -> compare(field, value) <= 0);
    public static final EntityOperator LIKE = new EntityOperator((field, value) -> field != null
            && Pattern.compile(("\\Q" + value + "\\E").replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q"), Pattern.DOTALL)
                    .matcher(field.toString()).matches());
    public static final EntityOperator IN = new EntityOperator((field, value) -> ((Collection<?>) value).stream()
            .anyMatch(candidate -> Objects.equals(String.valueOf(candidate), String.valueOf(field))));

    private final BiPredicate<Object, Object> test;

    private EntityOperator(BiPredicate<Object, Object> test) {
        this.test = test;
    }

    boolean matches(Object fieldValue, Object value) {
        return test.test(fieldValue, value);
    }

    private static String text(Object value) {
        return value == null ? null : value.toString();
    }

    /** Dates and numbers by their value, the rest as text; a missing field is below every value. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object field, Object value) {
        if (field == null || value == null) {
            // In this stub a row whose field is null matches LESS_THAN_EQUAL_TO against any value,
            // whereas the real engine compares in SQL, where a comparison with a NULL column
            // matches no row.
            return field == value ? 0 : field == null ? -1 : 1;
        }
        if (field instanceof java.util.Date && value instanceof java.util.Date) {
            return Long.compare(((java.util.Date) field).getTime(), ((java.util.Date) value).getTime());
        }
        if (field instanceof Number && value instanceof Number) {
            return Double.compare(((Number) field).doubleValue(), ((Number) value).doubleValue());
        }
        return field.toString().compareTo(value.toString());
    }
}
