// Stand-in for Jira's SearchService: runs plain JQL (see JqlQueryParser) over the IssueManager's issues.
package com.atlassian.jira.bc.issue.search;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;
import com.atlassian.query.clause.Clause;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Fields it knows: key/issuekey, id, project, issuetype/type, status, statuscategory, priority, resolution, assignee, reporter, parent,
 * labels (names, keys or ids, any letter case). Other fields make a query invalid.
 */
public class SearchService {
    /**
     * Only these fields can be searched, unlike Jira, which also searches text, dates, versions,
     * components and custom fields.
     */
    private static final List<String> FIELDS = Arrays.asList("key", "issuekey", "id", "project", "issuetype", "type", "status",
            "statuscategory", "priority", "resolution", "assignee", "reporter", "parent", "labels");

    public static class ParseResult {
        private final Query query;

        public ParseResult(Query query) {
            this.query = query;
        }

        /** The parsed query, or null when the text was not accepted. */
        public Query getQuery() {
            return query;
        }

        public boolean isValid() {
            return query != null;
        }
    }

    public ParseResult parseQuery(ApplicationUser user, String jql) {
        try {
            return new ParseResult(ComponentAccessor.getComponent(JqlQueryParser.class).parseQuery(jql));
        } catch (JqlParseException e) {
            // The parse error is dropped: the result keeps only a null query and carries no
            // messages, whereas Jira's ParseResult also reports the errors.
            return new ParseResult(null);
        }
    }

    public MessageSet validateQuery(ApplicationUser user, Query query) {
        MessageSet messages = new MessageSet();
        try {
            for (Clause.Condition condition : whereClause(query).getConditions()) {
                if (!FIELDS.contains(condition.getField().toLowerCase(Locale.ROOT))) {
                    messages.addErrorMessage("Field '" + condition.getField() + "' is not one the stand-in's search knows.");
                }
            }
        } catch (JqlParseException e) {
            messages.addErrorMessage(e.getMessage());
        }
        return messages;
    }

    /** The issues that match every condition, in the order they were put in; one page of them as the pager asks. */
    public SearchResults<Issue> search(ApplicationUser user, Query query, PagerFilter<?> pager) throws SearchException {
        Clause clause;
        try {
            clause = whereClause(query);
        } catch (JqlParseException e) {
            throw new SearchException(e.getMessage());
        }
        for (Clause.Condition condition : clause.getConditions()) {
            if (!FIELDS.contains(condition.getField().toLowerCase(Locale.ROOT))) {
                throw new SearchException("Field '" + condition.getField() + "' is not one the stand-in's search knows.");
            }
        }
        List<Issue> found = new ArrayList<>();
        // The user is ignored, so every issue the IssueManager holds is searched, unlike Jira,
        // which returns only issues the user may browse.
        for (Issue issue : ComponentAccessor.getComponent(IssueManager.class).getIssueObjects()) {
            boolean matches = true;
            for (Clause.Condition condition : clause.getConditions()) {
                String field = condition.getField().toLowerCase(Locale.ROOT);
                // Each condition matches when any one of its values equals the issue's field, and
                // an issue must match all conditions; Jira's JQL also has OR, NOT, ranges and
                // functions.
                matches &= condition.getValues().stream().anyMatch(value -> matches(issue, field, value));
            }
            if (matches) {
                found.add(issue);
            }
        }
        int start = Math.min(pager.getStart(), found.size());
        int end = (int) Math.min((long) start + pager.getMax(), found.size());
        return new SearchResults<>(new ArrayList<>(found.subList(start, end)), found.size());
    }

    private static Clause whereClause(Query query) throws JqlParseException {
        if (query == null) {
            throw new JqlParseException("No query.");
        }
        if (query.getWhereClause() != null) {
            return query.getWhereClause();
        }
        Query parsed = ComponentAccessor.getComponent(JqlQueryParser.class).parseQuery(query.getQueryString());
        return parsed.getWhereClause();
    }

    private static boolean matches(Issue issue, String field, String value) {
        switch (field) {
            case "key":
            case "issuekey":
                return value.equalsIgnoreCase(issue.getKey()) || value.equals(String.valueOf(issue.getId()));
            case "id":
                return value.equals(String.valueOf(issue.getId()));
            case "project":
                return issue.getProjectObject() != null && (value.equalsIgnoreCase(issue.getProjectObject().getKey())
                        || value.equalsIgnoreCase(issue.getProjectObject().getName()) || value.equals(String.valueOf(issue.getProjectId())));
            case "issuetype":
            case "type":
                return issue.getIssueType() != null && (value.equalsIgnoreCase(issue.getIssueType().getName()) || value.equals(issue.getIssueTypeId()));
            case "status":
                return issue.getStatus() != null && (value.equalsIgnoreCase(issue.getStatus().getName()) || value.equals(issue.getStatusId()));
            case "statuscategory":
                return issue.getStatus() != null && issue.getStatus().getStatusCategory() != null
                        && (value.equalsIgnoreCase(issue.getStatus().getStatusCategory().getKey())
                        || value.equalsIgnoreCase(issue.getStatus().getStatusCategory().getName()));
            case "priority":
                return issue.getPriority() != null && (value.equalsIgnoreCase(issue.getPriority().getName()) || value.equals(issue.getPriority().getId()));
            case "resolution":
                return issue.getResolution() != null && (value.equalsIgnoreCase(issue.getResolution().getName()) || value.equals(issue.getResolutionId()));
            case "assignee":
                return isUser(issue.getAssignee(), value);
            case "reporter":
                return isUser(issue.getReporter(), value);
            case "parent":
                Issue parent = issue.getParentObject();
                return parent != null && (value.equalsIgnoreCase(parent.getKey()) || value.equals(String.valueOf(parent.getId())));
            case "labels":
                for (Label label : issue.getLabels()) {
                    if (value.equals(label.getLabel())) {
                        return true;
                    }
                }
                return false;
            default:
                return false;
        }
    }

    private static boolean isUser(ApplicationUser user, String value) {
        return user != null && (value.equalsIgnoreCase(user.getUsername()) || value.equalsIgnoreCase(user.getKey()));
    }
}
