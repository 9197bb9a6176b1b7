// Stand-in for the entity engine's DelegatorInterface: rows of each entity, kept in memory.
package org.ofbiz.core.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

public class DelegatorInterface {
    private final Map<String, List<GenericValue>> rowsByEntity = new ConcurrentHashMap<>();

    public GenericValue create(GenericValue value) {
        rowsByEntity.computeIfAbsent(value.getEntityName(), name -> new CopyOnWriteArrayList<>()).add(value);
        return value;
    }

    /** Replaces the row of the entity with the same id, or adds it. */
    public void store(GenericValue value) {
        removeByAnd(value.getEntityName(), Collections.singletonMap("id", value.get("id")));
        create(value);
    }

    /** Removes the rows whose fields equal every value of the map. */
    public int removeByAnd(String entityName, Map<String, ?> fields) {
        List<GenericValue> rows = rowsByEntity.getOrDefault(entityName, Collections.emptyList());
        int before = rows.size();
        rows.removeIf(row -> fields.entrySet().stream().allMatch(field -> EntityOperator.EQUALS.matches(row.get(field.getKey()), field.getValue())));
        return before - rows.size();
    }

    public void removeValue(GenericValue value) throws GenericEntityException {
        rowsByEntity.getOrDefault(value.getEntityName(), Collections.emptyList()).remove(value);
    }

    public List<GenericValue> findAll(String entityName) throws GenericEntityException {
        return new ArrayList<>(rowsByEntity.getOrDefault(entityName, Collections.emptyList()));
    }

    public List<GenericValue> findByAnd(String entityName, List<EntityExpr> expressions) throws GenericEntityException {
        return findAll(entityName).stream().filter(row -> expressions.stream().allMatch(expr -> expr.matches(row))).collect(Collectors.toList());
    }

    /** The rows whose fields equal every value of the map. */
    public List<GenericValue> findByAnd(String entityName, Map<String, ?> fields) throws GenericEntityException {
        return findByAnd(entityName, fields.entrySet().stream().map(field -> new EntityExpr(field.getKey(), EntityOperator.EQUALS, field.getValue()))
                .collect(Collectors.toList()));
    }

    /** The rows that match every expression, sorted by the fields of orderBy in turn. */
    public List<GenericValue> findByAnd(String entityName, List<EntityExpr> expressions, List<String> orderBy) throws GenericEntityException {
        List<GenericValue> rows = findByAnd(entityName, expressions);
        Comparator<GenericValue> order = (a, b) -> 0;
        for (String field : orderBy) {
            order = order.thenComparing(row -> row.getString(field), Comparator.nullsFirst(Comparator.naturalOrder()));
        }
        rows.sort(order);
        return rows;
    }

    public List<GenericValue> findByOr(String entityName, List<EntityExpr> expressions) throws GenericEntityException {
        return findAll(entityName).stream().filter(row -> expressions.stream().anyMatch(expr -> expr.matches(row))).collect(Collectors.toList());
    }
}
