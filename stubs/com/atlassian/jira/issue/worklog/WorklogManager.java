// Stand-in for Jira's WorklogManager: work logs are the "Worklog" rows of the entity engine (id, issue, author = user key, startdate, timeworked, ...).
package com.atlassian.jira.issue.worklog;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.util.UserManager;

import java.util.Collections;
import java.util.List;

import org.ofbiz.core.entity.DelegatorInterface;
import org.ofbiz.core.entity.EntityExpr;
import org.ofbiz.core.entity.EntityOperator;
import org.ofbiz.core.entity.GenericEntityException;
import org.ofbiz.core.entity.GenericValue;

public class WorklogManager {
    public Worklog getById(Long id) {
        try {
            List<GenericValue> rows = ComponentAccessor.getComponent(DelegatorInterface.class)
                    .findByAnd("Worklog", Collections.singletonList(new EntityExpr("id", EntityOperator.EQUALS, id)));
            if (rows.isEmpty()) {
                return null;
            }
            Object author = rows.get(0).get("author");
            // Only the id and author are filled in, whereas Jira's worklog also carries its issue,
            // start date and time worked.
            return new Worklog(id, author == null ? null
                    : ComponentAccessor.getComponent(UserManager.class).getUserByKey(author.toString()));
        } catch (GenericEntityException e) {
            return null;
        }
    }
}
