// Stand-in for Jira's AbstractSchemeManager: schemes and their entries are entity engine rows; which project uses which scheme is kept in memory.
package com.atlassian.jira.scheme;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.project.Project;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.ofbiz.core.entity.DelegatorInterface;
import org.ofbiz.core.entity.EntityExpr;
import org.ofbiz.core.entity.EntityOperator;
import org.ofbiz.core.entity.GenericEntityException;
import org.ofbiz.core.entity.GenericValue;

/** Schemes are the rows of schemeEntity (id, name, description), entries the rows of entryEntity whose "scheme" is the scheme's id. */
public abstract class AbstractSchemeManager {
    private final Map<Long, Long> schemeIdByProjectId = new ConcurrentHashMap<>();
    private final String schemeEntity;
    private final String entryEntity;

    protected AbstractSchemeManager(String schemeEntity, String entryEntity) {
        this.schemeEntity = schemeEntity;
        this.entryEntity = entryEntity;
    }

    /** Input for the start and tests: the project uses the scheme with this id. */
    public void addSchemeToProject(Project project, Long schemeId) {
        schemeIdByProjectId.put(project.getId(), schemeId);
    }

    protected static List<GenericValue> rows(String entityName, String field, Object value) throws GenericEntityException {
        return ComponentAccessor.getComponent(DelegatorInterface.class).findByAnd(entityName,
                Collections.singletonList(new EntityExpr(field, EntityOperator.EQUALS, value)));
    }

    /** The scheme's entries. */
    public List<GenericValue> getEntities(GenericValue scheme) throws GenericEntityException {
        return rows(entryEntity, "scheme", scheme.get("id"));
    }

    public Scheme getSchemeObject(Long id) {
        try {
            List<GenericValue> found = rows(schemeEntity, "id", id);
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
