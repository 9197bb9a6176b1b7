// Stand-in for Jira's IssueSecuritySchemeManager: the issue security schemes and their use by projects, in memory; a level's grants are "SchemeIssueSecurities" rows, each scheme is also an "IssueSecurityScheme" row (id, name, description).
package com.atlassian.jira.issue.security;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.scheme.Scheme;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.ofbiz.core.entity.DelegatorInterface;
import org.ofbiz.core.entity.EntityExpr;
import org.ofbiz.core.entity.EntityOperator;
import org.ofbiz.core.entity.GenericEntityException;
import org.ofbiz.core.entity.GenericValue;
import org.ofbiz.core.util.UtilMisc;

/** A level's grants are the "SchemeIssueSecurities" rows of the entity engine (id, scheme, security = level id, type, parameter). */
public class IssueSecuritySchemeManager {
    private final List<IssueSecurityLevelScheme> schemes = new CopyOnWriteArrayList<>();
    private final Map<Long, Long> schemeIdByProjectId = new ConcurrentHashMap<>();

    public void addIssueSecurityLevelScheme(IssueSecurityLevelScheme scheme) {
        schemes.add(scheme);
        ComponentAccessor.getComponent(DelegatorInterface.class).store(new GenericValue("IssueSecurityScheme",
                UtilMisc.toMap("id", scheme.getId(), "name", scheme.getName(), "description", scheme.getDescription())));
    }

    /** Input for the start and tests: the project uses the scheme with this id. */
    public void addSchemeToProject(Project project, Long schemeId) {
        schemeIdByProjectId.put(project.getId(), schemeId);
    }

    Long getSchemeIdFor(Project project) {
        return project == null ? null : schemeIdByProjectId.get(project.getId());
    }

    public IssueSecurityLevelScheme getIssueSecurityLevelScheme(Long id) {
        return schemes.stream().filter(scheme -> scheme.getId().equals(id)).findFirst().orElse(null);
    }

    public Collection<IssueSecurityLevelScheme> getIssueSecurityLevelSchemes() {
        return new ArrayList<>(schemes);
    }

    /** The scheme the project uses, or null. */
    public Scheme getSchemeFor(Project project) {
        Long schemeId = getSchemeIdFor(project);
        IssueSecurityLevelScheme scheme = schemeId == null ? null : getIssueSecurityLevelScheme(schemeId);
        return scheme == null ? null : new Scheme(scheme.getId(), scheme.getName());
    }

    public List<IssueSecurityLevelPermission> getPermissionsBySecurityLevel(Long securityLevelId) {
        List<IssueSecurityLevelPermission> permissions = new ArrayList<>();
        try {
            for (GenericValue row : ComponentAccessor.getComponent(DelegatorInterface.class).findByAnd("SchemeIssueSecurities",
                    Collections.singletonList(new EntityExpr("security", EntityOperator.EQUALS, securityLevelId)))) {
                permissions.add(new IssueSecurityLevelPermission(row.getString("type"), row.getString("parameter")));
            }
        } catch (GenericEntityException e) {
            return permissions;
        }
        return permissions;
    }
}
