// Stand-in for Jira's WorkflowSchemeManager: the workflow schemes, their drafts and the project associations, in
// memory. A project without a scheme of its own uses the default scheme, which sends every issue type to "jira".
// Each created scheme is also a "WorkflowScheme" row (id, name, description).
package com.atlassian.jira.workflow;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.user.ApplicationUser;
import org.ofbiz.core.entity.DelegatorInterface;
import org.ofbiz.core.entity.GenericValue;
import org.ofbiz.core.util.UtilMisc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Keeps the schemes, their drafts and the links from projects to schemes in memory only, unlike
 * Jira, which keeps them in its database. Only createScheme also writes a WorkflowScheme row
 * through the delegator, and nothing in this class reads such rows back.
 */
public class WorkflowSchemeManager {
    private final AtomicLong ids = new AtomicLong(10000);
    private AssignableWorkflowScheme defaultScheme = new AssignableWorkflowScheme(null, "Default Workflow Scheme",
            "Default Workflow Scheme", Collections.singletonMap(null, JiraWorkflow.DEFAULT_WORKFLOW_NAME));
    private final Map<Long, AssignableWorkflowScheme> schemes = new LinkedHashMap<>();
    private final Map<Long, DraftWorkflowScheme> drafts = new LinkedHashMap<>();
    private final Map<Long, Long> projectSchemes = new HashMap<>();

    public synchronized AssignableWorkflowScheme createScheme(String name, String description, Map<String, String> mappings) {
        AssignableWorkflowScheme scheme = new AssignableWorkflowScheme(ids.incrementAndGet(), name, description, mappings);
        schemes.put(scheme.getId(), scheme);
        ComponentAccessor.getComponent(DelegatorInterface.class).store(new GenericValue("WorkflowScheme",
                UtilMisc.toMap("id", scheme.getId(), "name", name, "description", description)));
        return scheme;
    }

    /** Makes the project use the scheme (the default scheme, when it is null or the default one). */
    public synchronized void addSchemeToProject(Project project, AssignableWorkflowScheme scheme) {
        if (scheme == null || scheme.getId() == null) {
            projectSchemes.remove(project.getId());
        } else {
            projectSchemes.put(project.getId(), scheme.getId());
        }
    }

    public synchronized AssignableWorkflowScheme getDefaultWorkflowScheme() {
        return defaultScheme;
    }

    public synchronized AssignableWorkflowScheme getWorkflowSchemeObj(long id) {
        return schemes.get(id);
    }

    public synchronized AssignableWorkflowScheme getWorkflowSchemeObj(Project project) {
        Long schemeId = projectSchemes.get(project.getId());
        AssignableWorkflowScheme scheme = schemeId == null ? null : schemes.get(schemeId);
        return scheme != null ? scheme : defaultScheme;
    }

    /** The schemes other than the default one. */
    public synchronized List<AssignableWorkflowScheme> getAssignableSchemes() {
        return new ArrayList<>(schemes.values());
    }

    public synchronized List<Project> getProjectsUsing(AssignableWorkflowScheme scheme) {
        List<Project> projects = new ArrayList<>();
        for (Project project : ComponentAccessor.getComponent(ProjectManager.class).getProjectObjects()) {
            if (sameScheme(getWorkflowSchemeObj(project), scheme)) {
                projects.add(project);
            }
        }
        return projects;
    }

    public synchronized String getWorkflowName(Project project, String issueTypeId) {
        String name = getWorkflowSchemeObj(project).getActualWorkflow(issueTypeId);
        return name != null ? name : defaultScheme.getActualWorkflow(null);
    }

    /** The schemes that use the workflow, as rows (id, name, description); the default scheme has id 0. */
    public synchronized Collection<GenericValue> getSchemesForWorkflow(JiraWorkflow workflow) {
        List<GenericValue> rows = new ArrayList<>();
        List<AssignableWorkflowScheme> all = new ArrayList<>();
        all.add(defaultScheme);
        all.addAll(schemes.values());
        for (AssignableWorkflowScheme scheme : all) {
            if (scheme.getMappings().containsValue(workflow.getName())) {
                Map<String, Object> fields = new LinkedHashMap<>();
                fields.put("id", scheme.getId() == null ? 0L : scheme.getId());
                fields.put("name", scheme.getName());
                fields.put("description", scheme.getDescription());
                rows.add(new GenericValue("WorkflowScheme", fields));
            }
        }
        return rows;
    }

    /** The schemes (not the default one) and scheme drafts that use the workflow. */
    public synchronized List<WorkflowScheme> getSchemesForWorkflowIncludingDrafts(JiraWorkflow workflow) {
        List<WorkflowScheme> result = new ArrayList<>();
        for (AssignableWorkflowScheme scheme : schemes.values()) {
            if (scheme.getMappings().containsValue(workflow.getName())) {
                result.add(scheme);
            }
        }
        for (DraftWorkflowScheme draft : drafts.values()) {
            if (draft.getMappings().containsValue(workflow.getName())) {
                result.add(draft);
            }
        }
        return result;
    }

    public synchronized boolean hasDraft(AssignableWorkflowScheme scheme) {
        return scheme.getId() != null && drafts.containsKey(scheme.getId());
    }

    public synchronized DraftWorkflowScheme getDraftForParent(AssignableWorkflowScheme scheme) {
        return scheme.getId() == null ? null : drafts.get(scheme.getId());
    }

    public synchronized DraftWorkflowScheme createDraftOf(ApplicationUser user, AssignableWorkflowScheme scheme) {
        if (scheme.getId() == null) {
            throw new IllegalArgumentException("The default workflow scheme has no draft");
        }
        if (drafts.containsKey(scheme.getId())) {
            throw new IllegalStateException("Workflow scheme " + scheme.getId() + " already has a draft");
        }
        AssignableWorkflowScheme parent = schemes.get(scheme.getId());
        if (parent == null) {
            throw new IllegalArgumentException("No workflow scheme with id " + scheme.getId());
        }
        DraftWorkflowScheme draft = new DraftWorkflowScheme(ids.incrementAndGet(), parent, parent.getMappings());
        drafts.put(scheme.getId(), draft);
        return draft;
    }

    public synchronized DraftWorkflowScheme updateDraftWorkflowScheme(ApplicationUser user, DraftWorkflowScheme draft) {
        drafts.put(draft.getParentScheme().getId(), draft);
        return draft;
    }

    /** Publishes a scheme draft: its mappings become the scheme's, and the draft is gone. */
    public synchronized AssignableWorkflowScheme publishDraft(DraftWorkflowScheme draft) {
        AssignableWorkflowScheme parent = schemes.get(draft.getParentScheme().getId());
        AssignableWorkflowScheme published = new AssignableWorkflowScheme(parent.getId(), parent.getName(),
                parent.getDescription(), draft.getMappings());
        schemes.put(published.getId(), published);
        drafts.remove(published.getId());
        return published;
    }

    /** Whether the workflow (or the live workflow of a draft) is used by the scheme of some project. */
    public synchronized boolean isActive(String workflowName) {
        for (Project project : ComponentAccessor.getComponent(ProjectManager.class).getProjectObjects()) {
            if (getWorkflowSchemeObj(project).getMappings().containsValue(workflowName)) {
                return true;
            }
        }
        return false;
    }

    /** Follows the rename of a workflow in every scheme and draft. */
    public synchronized void renameWorkflow(String oldName, String newName) {
        defaultScheme = new AssignableWorkflowScheme(null, defaultScheme.getName(), defaultScheme.getDescription(),
                renamed(defaultScheme.getMappings(), oldName, newName));
        for (AssignableWorkflowScheme scheme : new ArrayList<>(schemes.values())) {
            schemes.put(scheme.getId(), new AssignableWorkflowScheme(scheme.getId(), scheme.getName(), scheme.getDescription(),
                    renamed(scheme.getMappings(), oldName, newName)));
        }
        for (Map.Entry<Long, DraftWorkflowScheme> entry : drafts.entrySet()) {
            DraftWorkflowScheme draft = entry.getValue();
            entry.setValue(new DraftWorkflowScheme(draft.getId(), schemes.get(entry.getKey()),
                    renamed(draft.getMappings(), oldName, newName)));
        }
    }

    private static Map<String, String> renamed(Map<String, String> mappings, String oldName, String newName) {
        Map<String, String> result = new HashMap<>();
        for (Map.Entry<String, String> mapping : mappings.entrySet()) {
            result.put(mapping.getKey(), oldName.equals(mapping.getValue()) ? newName : mapping.getValue());
        }
        return result;
    }

    private static boolean sameScheme(AssignableWorkflowScheme one, AssignableWorkflowScheme other) {
        return one.getId() == null ? other.getId() == null : one.getId().equals(other.getId());
    }
}
