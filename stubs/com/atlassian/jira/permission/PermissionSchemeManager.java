// Stand-in for Jira's PermissionSchemeManager: schemes and grants are entity engine rows; which project uses which scheme is kept in memory.
package com.atlassian.jira.permission;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.scheme.Scheme;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.ofbiz.core.entity.DelegatorInterface;
import org.ofbiz.core.entity.EntityExpr;
import org.ofbiz.core.entity.EntityOperator;
import org.ofbiz.core.entity.GenericEntityException;
import org.ofbiz.core.entity.GenericValue;

/** Schemes are the "PermissionScheme" rows (id, name, description), grants the "SchemePermissions" rows (id, scheme, permissionKey, type, parameter). */
public class PermissionSchemeManager {
    private final Map<Long, Long> schemeIdByProjectId = new ConcurrentHashMap<>();

    /** Input for the start and tests: the project uses the scheme with this id. */
    public void addSchemeToProject(Project project, Long schemeId) {
        schemeIdByProjectId.put(project.getId(), schemeId);
    }

    private static List<GenericValue> rows(String entityName, String field, Object value) throws GenericEntityException {
        return ComponentAccessor.getComponent(DelegatorInterface.class).findByAnd(entityName,
                Collections.singletonList(new EntityExpr(field, EntityOperator.EQUALS, value)));
    }

    /** The scheme's grants. */
    public List<GenericValue> getEntities(GenericValue scheme) throws GenericEntityException {
        return rows("SchemePermissions", "scheme", scheme.get("id"));
    }

    public Scheme getSchemeObject(Long id) {
        try {
            List<GenericValue> found = rows("PermissionScheme", "id", id);
            return found.isEmpty() ? null : new Scheme(found.get(0).getLong("id"), found.get(0).getString("name"));
        } catch (GenericEntityException e) {
            return null;
        }
    }

    /** The scheme the project uses, or null. */
    public Scheme getSchemeFor(Project project) {
        Long schemeId = project == null ? null : schemeIdByProjectId.get(project.getId());
        return schemeId == null ? null : getSchemeObject(schemeId);
    }
}
