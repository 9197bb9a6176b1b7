// Stand-in for Jira's UserSearchParams and its builder.
package com.atlassian.jira.bc.user.search;

public class UserSearchParams {
    final boolean includeActive;
    final boolean includeInactive;
    final boolean allowEmptyQuery;
    final int maxResults;

    private UserSearchParams(Builder builder) {
        this.includeActive = builder.includeActive;
        this.includeInactive = builder.includeInactive;
        this.allowEmptyQuery = builder.allowEmptyQuery;
        this.maxResults = builder.maxResults;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private boolean includeActive = true;
        private boolean includeInactive;
        private boolean allowEmptyQuery;
        private int maxResults = Integer.MAX_VALUE;

        public Builder includeActive(boolean includeActive) {
            this.includeActive = includeActive;
            return this;
        }

        public Builder includeInactive(boolean includeInactive) {
            this.includeInactive = includeInactive;
            return this;
        }

        public Builder allowEmptyQuery(boolean allowEmptyQuery) {
            this.allowEmptyQuery = allowEmptyQuery;
            return this;
        }

        public Builder maxResults(int maxResults) {
            this.maxResults = maxResults;
            return this;
        }

        public Builder ignorePermissionCheck(boolean ignorePermissionCheck) {
            // The flag is ignored, so true and false act alike here.
            return this;
        }

        public UserSearchParams build() {
            return new UserSearchParams(this);
        }
    }
}
