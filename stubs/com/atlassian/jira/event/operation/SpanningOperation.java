// Stand-in for Jira's SpanningOperation: one long operation (its type and id) that a task's events belong to.
package com.atlassian.jira.event.operation;

import java.util.UUID;

public final class SpanningOperation {
    private final SpanningOperationType type;
    private final String id;

    private SpanningOperation(SpanningOperationType type, String id) {
        this.type = type;
        this.id = id;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private SpanningOperationType type;
        private String id;

        public Builder type(SpanningOperationType type) {
            this.type = type;
            return this;
        }

        public Builder generatedId() {
            this.id = UUID.randomUUID().toString();
            return this;
        }

        public SpanningOperation build() {
            return new SpanningOperation(type, id);
        }
    }
}
