// Stand-in for the query model's Query: a JQL query, its text and (when parsed) its where part.
package com.atlassian.query;

import com.atlassian.query.clause.Clause;

public class Query {
    private final Clause whereClause;
    private final String queryString;

    Query(Clause whereClause, String queryString) {
        this.whereClause = whereClause;
        this.queryString = queryString;
    }

    /** The parsed where part, or null when the query was made from its text alone. */
    public Clause getWhereClause() {
        return whereClause;
    }

    public String getQueryString() {
        return queryString;
    }

    @Override
    public String toString() {
        return queryString;
    }
}
