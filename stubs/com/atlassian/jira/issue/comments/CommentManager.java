// Stand-in for Jira's CommentManager: comments are the "Action" rows of the entity engine (id, issue, author = user key, body, level, created).
package com.atlassian.jira.issue.comments;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.util.UserManager;

import java.util.Collections;
import java.util.List;

import org.ofbiz.core.entity.DelegatorInterface;
import org.ofbiz.core.entity.EntityExpr;
import org.ofbiz.core.entity.EntityOperator;
import org.ofbiz.core.entity.GenericEntityException;
import org.ofbiz.core.entity.GenericValue;

public class CommentManager {
    public Comment getCommentById(Long commentId) {
        try {
            List<GenericValue> rows = ComponentAccessor.getComponent(DelegatorInterface.class)
                    .findByAnd("Action", Collections.singletonList(new EntityExpr("id", EntityOperator.EQUALS, commentId)));
            if (rows.isEmpty()) {
                return null;
            }
            Object author = rows.get(0).get("author");
            // The Comment built here keeps only the id and the author, while Jira's Comment also
            // gives the body, level and created time of the row.
            return new Comment(commentId, author == null ? null
                    : ComponentAccessor.getComponent(UserManager.class).getUserByKey(author.toString()));
        } catch (GenericEntityException e) {
            return null;
        }
    }
}
