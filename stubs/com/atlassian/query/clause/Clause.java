// Stand-in for the query model's Clause: the where part of a plain JQL query, conditions joined by AND.
package com.atlassian.query.clause;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Each condition is a field and the values it may have: "field = v" has one, "field in (v1, v2)" several. */
public class Clause {
    private final List<Condition> conditions;

    public Clause(List<Condition> conditions) {
        this.conditions = new ArrayList<>(conditions);
    }

    /** No conditions: every issue matches. */
    public List<Condition> getConditions() {
        return Collections.unmodifiableList(conditions);
    }

    public static class Condition {
        private final String field;
        private final List<String> values;

        public Condition(String field, List<String> values) {
            this.field = field;
            this.values = new ArrayList<>(values);
        }

        public String getField() {
            return field;
        }

        public List<String> getValues() {
            return Collections.unmodifiableList(values);
        }
    }
}
