// Stand-in for the query model's QueryImpl: a query made from its where part and its text; the stand-in orders nothing.
package com.atlassian.query;

import com.atlassian.query.clause.Clause;

public class QueryImpl extends Query {
    /** orderBy is not kept: the stand-in's searches keep the order the issues were put in. */
    public QueryImpl(Clause whereClause, Object orderBy, String queryString) {
        super(whereClause, queryString);
    }
}
