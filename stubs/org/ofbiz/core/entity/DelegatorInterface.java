// Stand-in for the entity engine's DelegatorInterface: rows of each entity, kept in memory.
package org.ofbiz.core.entity;

import java.util.ArrayList;
import java.util.Collections;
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

    public List<GenericValue> findAll(String entityName) {
        return new ArrayList<>(rowsByEntity.getOrDefault(entityName, Collections.emptyList()));
    }

    public List<GenericValue> findByAnd(String entityName, List<EntityExpr> expressions) {
        return findAll(entityName).stream().filter(row -> expressions.stream().allMatch(expr -> expr.matches(row))).collect(Collectors.toList());
    }

    public List<GenericValue> findByOr(String entityName, List<EntityExpr> expressions) {
        return findAll(entityName).stream().filter(row -> expressions.stream().anyMatch(expr -> expr.matches(row))).collect(Collectors.toList());
    }
}
