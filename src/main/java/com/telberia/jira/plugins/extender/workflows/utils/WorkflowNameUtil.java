/*
 * Provides a REST resource that renames a Jira workflow. An inactive workflow is renamed in place.
 * An active one is copied under the new name, and each workflow scheme with projects gets a draft
 * that points at the copy. An asynchronous migration is then started per scheme. Each migration
 * task id is recorded, with the old and new names, under the "activeTasks" key of a shared cache.
 * The /tasks endpoint polls that entry, drops finished tasks and reports averaged progress. A
 * static read-write lock guards the entry, so tasks appear there only after a rename has started
 * them.
 */
package com.telberia.jira.plugins.extender.workflows.utils;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettingsBuilder;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.task.TaskDescriptor;
import com.atlassian.jira.task.TaskManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.jira.web.action.admin.workflow.WorkflowMigrationResult;
import com.atlassian.jira.workflow.AssignableWorkflowScheme;
import com.atlassian.jira.workflow.DraftWorkflowScheme;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.jira.workflow.WorkflowManager;
import com.atlassian.jira.workflow.WorkflowScheme;
import com.atlassian.jira.workflow.WorkflowSchemeManager;
import com.atlassian.jira.workflow.migration.DraftWorkflowSchemeMigrationHelper;
import com.atlassian.jira.workflow.migration.MigrationHelperFactory;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;
import org.ofbiz.core.entity.GenericEntityException;

@Path("/workflowTools/name")
public class WorkflowNameUtil {

    private static final Logger log = Logger.getLogger(WorkflowNameUtil.class);

    private final WorkflowSchemeManager workflowSchemeManager;
    private final WorkflowManager workflowManager;
    private final TaskManager taskManager;
    private final MigrationHelperFactory migrationHelperFactory;
    private final ToolsHelper toolsHelper;
    /**
     * Only the "activeTasks" key is used, holding a map from task id to a map with "oldName" and
     * "newName". Entries are replicated synchronously by copy and expire two hours after being
     * written.
     */
    private final Cache<String, Object> cache;
    /**
     * Being static, the lock is shared by every instance of this class in the same class loader;
     * it does not coordinate separate processes that share the replicated cache.
     */
    private static ReadWriteLock lock = new ReentrantReadWriteLock();

    public WorkflowNameUtil(
            @JiraImport TaskManager taskManager,
            @JiraImport WorkflowSchemeManager workflowSchemeManager,
            @JiraImport WorkflowManager workflowManager,
            @JiraImport CacheManager cacheManager,
            @JiraImport MigrationHelperFactory migrationHelperFactory,
            ToolsHelper toolsHelper) {
        this.workflowManager = workflowManager;
        this.workflowSchemeManager = workflowSchemeManager;
        this.toolsHelper = toolsHelper;
        this.taskManager = taskManager;
        this.migrationHelperFactory = migrationHelperFactory;
        // No loader is passed, so a key exists only after put, and get returns null once the entry
        // has expired or been flushed.
        this.cache = cacheManager.getCache("com.telberia.jira.plugins.extender.workflow.rt",
                null,
                new CacheSettingsBuilder()
                        .replicateViaCopy()
                        .replicateSynchronously()
                        .flushable()
                        .remote()
                        .expireAfterWrite(2, TimeUnit.HOURS)
                        .maxEntries(50)
                        .build()
        );
    }

    /**
     * Reads the recorded tasks, keeps only the unfinished ones and writes the pruned map back.
     * With none left it answers "done"; otherwise it answers "waiting" with one row per old
     * workflow name and an average progress.
     */
    @GET
    @Produces({"application/json"})
    @Path("/tasks")
    public Response checkActiveTask() {
        Map<String, Object> response = new HashMap<>();

        Map<Long, Map<String, String>> activeTasks;
        lock.readLock().lock();
        try {
            // A missing or expired entry is treated as having no tasks at all.
            if (cache.get("activeTasks") == null) {
                activeTasks = new HashMap<>();
            } else {
                //noinspection unchecked
                activeTasks = (Map<Long, Map<String, String>>) cache.get("activeTasks");
            }
        } finally {
            lock.readLock().unlock();
        }

        // Assertions run only with -ea; both branches above already assign a non-null map.
        assert activeTasks != null;
        // This early "done" is set again below when the pruned map is empty, so the status is the
        // same either way.
        if (activeTasks.isEmpty()) {
            response.put("status", "done");
        }

        Map<Long, Map<String, String>> stillActiveTasks = new HashMap<>();
        for (Map.Entry<Long, Map<String, String>> activeTask : activeTasks.entrySet()) {
            Long taskId = activeTask.getKey();
            TaskDescriptor taskDescriptor = taskManager.getTask(taskId);

            // Finished tasks are dropped here, so the cache shrinks on every poll until it is
            // empty.
            if (!taskDescriptor.isFinished()) {
                stillActiveTasks.put(taskId, activeTask.getValue());
            }
        }

        activeTasks = stillActiveTasks;
        // The read lock was released before the loop above, and this write replaces the whole
        // entry with the pruned map rather than merging into it.
        lock.writeLock().lock();
        try {
            cache.put("activeTasks", activeTasks);
        } finally {
            lock.writeLock().unlock();
        }

        if (activeTasks.isEmpty()) {
            response.put("status", "done");
        } else {
            int progressStart = 0;
            int taskCount = 0;

            List tasks = new ArrayList();

            List addedWorkflow = new ArrayList();

            for (Map.Entry<Long, Map<String, String>> activeTask : activeTasks.entrySet()) {
                String oldWorkflowName = activeTask.getValue().get("oldName");
                Long taskId = activeTask.getKey();
                TaskDescriptor taskDescriptor = taskManager.getTask(taskId);

                // One rename starts one migration per scheme, so several tasks can share an old
                // name. Only the first of them becomes a row, but every task is still counted in
                // the progress below.
                if (!addedWorkflow.contains(oldWorkflowName)) {
                    Map<String, Object> taskMap = new HashMap();
                    taskMap.put("taskId", taskDescriptor.getTaskId().toString());
                    // Falls back to the raw user name when no user object is found for it.
                    ApplicationUser applicationUser = toolsHelper.getUserByName(taskDescriptor.getUserName());

                    if (applicationUser != null) {
                        taskMap.put("author", applicationUser.getDisplayName());
                    } else {
                        taskMap.put("author", taskDescriptor.getUserName());
                    }

                    taskMap.put("oldWorkflowName", oldWorkflowName);
                    taskMap.put("newWorkflowName", activeTask.getValue().get("newName"));
                    tasks.add(taskMap);
                    addedWorkflow.add(oldWorkflowName);
                }
                taskCount++;
                // A task without a progress event adds nothing but is still counted. For example,
                // tasks at 40 and at no event give (40 + 0) / 2 = 20.
                if (taskDescriptor.getTaskProgressIndicator() != null) {
                    if (taskDescriptor.getTaskProgressIndicator().getLastProgressEvent() != null) {
                        if (taskDescriptor.getTaskProgressIndicator().getLastProgressEvent() != null) {
                            Long progress = taskDescriptor.getTaskProgressIndicator().getLastProgressEvent().getTaskProgress();
                            progressStart += progress.intValue();
                        }
                    }
                }
            }

            // Integer division, for example 50 + 25 over 2 tasks gives 37. taskCount is at least
            // one because this branch runs only for a non-empty map.
            response.put("progress", (progressStart / taskCount));
            response.put("tasks", tasks);
            response.put("status", "waiting");
        }

        return Response.ok(response).build();
    }

    /**
     * Needs an administrator and a valid license, then reads oldWorkflowName and newWorkflowName
     * from the JSON body. Every rejection is returned as a server error whose body holds status
     * "error" and a message.
     */
    @POST
    @Produces({"application/json"})
    @Path("/rename")
    public Response renameWorkflow(String jsonString) throws JSONException, GenericEntityException {

        if (!toolsHelper.isJiraAdministrator())
            return toolsHelper.permissionViolation();

        if (!toolsHelper.isLicenseIsValid())
            return toolsHelper.licenseIsInvalid();

        Map<String, Object> response = new HashMap<>();
        JSONObject jsonObject = new JSONObject(jsonString);
        String oldWorkflowName = "";
        String newWorkflowName = "";

        // A missing key leaves the name as "", which the checks below reject. Present values are
        // trimmed of surrounding whitespace first.
        try {
            oldWorkflowName = jsonObject.getString("oldWorkflowName").trim();
        } catch (JSONException e) {
            if (log.isDebugEnabled())
                log.debug("oldWorkflowName EMPTY : " + jsonString);
        }

        try {
            newWorkflowName = jsonObject.getString("newWorkflowName").trim();
        } catch (JSONException e) {
            if (log.isDebugEnabled())
                log.debug("newWorkflowName EMPTY : " + jsonString);
        }

        if (log.isDebugEnabled()) {
            log.debug("oldWorkflowName " + oldWorkflowName);
            log.debug("newWorkflowName " + newWorkflowName);
        }

        if (oldWorkflowName == null || oldWorkflowName.equals("")) {
            response.put("status", "error");
            response.put("message", "Insert old Workflow name");
            return Response.serverError().entity(response).build();
        }
        if (newWorkflowName == null || newWorkflowName.equals("")) {
            response.put("status", "error");
            response.put("message", "Insert new Workflow name");
            return Response.serverError().entity(response).build();
        }

        JiraWorkflow newJiraWorkflow = workflowManager.getWorkflow(newWorkflowName);
        JiraWorkflow oldJiraWorkflow = workflowManager.getWorkflow(oldWorkflowName);

        if (log.isDebugEnabled()) {
            log.debug("newJiraWorkflow  jiraWorkflow : " + newJiraWorkflow);
            log.debug("oldJiraWorkflow  jiraWorkflow : " + oldJiraWorkflow);
        }

        // The messages are checked in a fixed order: a missing old workflow is reported before a
        // taken new name, then the 255-character limit, then the system workflow case.
        if (newJiraWorkflow != null || oldJiraWorkflow == null || oldJiraWorkflow.isSystemWorkflow() || newWorkflowName.length() > 255) {
            response.put("status", "error");
            if (oldJiraWorkflow == null) {
                response.put("message", "Workflow '" + oldWorkflowName + "' does not exist.");
            } else if (newJiraWorkflow != null) {
                response.put("message", "Workflow '" + newWorkflowName + "' already exist.");
            } else if (newWorkflowName.length() > 255) {
                response.put("message", "The name of the Workflow cannot exceed the limit of 255 characters.");
            } else {
                response.put("message", "Workflow '" + oldWorkflowName + "' is System Workflow.");
            }
            return Response.serverError().entity(response).build();
        } else {
            ApplicationUser applicationUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
            // The active flag is read before any change, and it alone decides between copying with
            // migration and renaming in place.
            boolean oldJiraWorkflowIsActive = oldJiraWorkflow.isActive();

            if (log.isDebugEnabled()) {
                log.debug("oldJiraWorkflow  draft : " + oldJiraWorkflow.isDraftWorkflow());
                log.debug("oldJiraWorkflow system : " + oldJiraWorkflow.isSystemWorkflow());
                log.debug("oldJiraWorkflow active : " + oldJiraWorkflow.isActive());
            }

            if (oldJiraWorkflowIsActive) {
                // Any draft of the old workflow is deleted before copying; the result is only
                // logged.
                boolean draftDeleted = workflowManager.deleteDraftWorkflow(oldJiraWorkflow.getName());

                if (log.isDebugEnabled()) {
                    log.debug("oldJiraWorkflow  draftDeleted : " + draftDeleted);
                }

                try {
                    // The copy takes the old description and is attributed to the logged-in user.
                    newJiraWorkflow = workflowManager.copyWorkflow(
                            applicationUser,
                            newWorkflowName,
                            oldJiraWorkflow.getDescription(),
                            oldJiraWorkflow
                    );
                } catch (IllegalArgumentException e) {
                    // An IllegalArgumentException from the copy is always reported with this
                    // whitespace message, whatever its cause.
                    response.put("status", "error");
                    response.put("message", "Workflow name cannot contain leading or trailing whitespaces");
                    return Response.serverError().entity(response).build();
                }

                // Draft schemes are returned here too, but only assignable schemes are handled.
                // Those without projects are skipped, since there is nothing to migrate.
                Iterable<WorkflowScheme> workflowSchemes = workflowSchemeManager.getSchemesForWorkflowIncludingDrafts(oldJiraWorkflow);
                for (WorkflowScheme workflowScheme : workflowSchemes) {
                    if (workflowScheme instanceof AssignableWorkflowScheme) {
                        AssignableWorkflowScheme assignableWorkflowScheme = (AssignableWorkflowScheme) workflowScheme;
                        if (workflowSchemeManager.getProjectsUsing(assignableWorkflowScheme).isEmpty()) {
                            continue;
                        }
                        DraftWorkflowScheme draftWorkflowScheme = null;
                        // An existing draft is reused rather than replaced, so its other pending
                        // changes go into the migration as well.
                        boolean hasDraft = workflowSchemeManager.hasDraft(assignableWorkflowScheme);
                        if (hasDraft) {
                            draftWorkflowScheme = workflowSchemeManager.getDraftForParent(assignableWorkflowScheme);
                        } else {
                            draftWorkflowScheme = workflowSchemeManager.createDraftOf(applicationUser, assignableWorkflowScheme);
                        }

                        Map<String, String> mappings = draftWorkflowScheme.getMappings();
                        Map<String, String> newMappings = new HashMap<>();

                        // Only values equal to the old name change; keys stay as they are. For
                        // example, {A: Old, B: Other} becomes {A: New, B: Other}.
                        for (Map.Entry<String, String> entry : mappings.entrySet()) {
                            String schemeWorkFlowName = entry.getValue();
                            if (schemeWorkFlowName.equals(oldJiraWorkflow.getName())) {
                                newMappings.put(entry.getKey(), newJiraWorkflow.getName());
                            } else {
                                newMappings.put(entry.getKey(), schemeWorkFlowName);
                            }
                        }

                        if (log.isDebugEnabled()) {
                            log.debug("draftWorkflowScheme: " + draftWorkflowScheme.getName());
                            log.debug("newMappings: " + newMappings.toString());
                        }

                        // The cast is needed because setMappings is typed on the base builder; the
                        // saved draft then holds the new mappings.
                        DraftWorkflowScheme newDraftWorkflowScheme = ((DraftWorkflowScheme.Builder) draftWorkflowScheme.builder().setMappings(newMappings)).build();
                        workflowSchemeManager.updateDraftWorkflowScheme(applicationUser, newDraftWorkflowScheme);

                        // The helper covers the projects using the parent scheme, and migrateAsync
                        // returns at once with a task the /tasks endpoint can poll.
                        DraftWorkflowSchemeMigrationHelper draftWorkflowSchemeMigrationHelper = migrationHelperFactory.createMigrationHelper(null, workflowSchemeManager.getProjectsUsing(assignableWorkflowScheme), newDraftWorkflowScheme);
                        TaskDescriptor<WorkflowMigrationResult> taskDescriptor = draftWorkflowSchemeMigrationHelper.migrateAsync();

                        Map<Long, Map<String, String>> activeTasks = new HashMap<>();
                        // The write lock spans the read, add and put, so two renames in this
                        // process cannot drop each other's task. The cached map is copied, not
                        // changed in place.
                        lock.writeLock().lock();
                        try {
                            if (cache.get("activeTasks") == null) {
                                activeTasks = new HashMap<>();
                            } else {
                                activeTasks = new HashMap<>((Map<Long, Map<String, String>>) cache.get("activeTasks"));
                            }

                            Map<String, String> taskDetails = new HashMap<>();
                            taskDetails.put("newName", newWorkflowName);
                            taskDetails.put("oldName", oldJiraWorkflow.getName());

                            // Keyed by task id, so each scheme's migration gets its own row;
                            // oldName comes from the workflow object, not the request text.
                            activeTasks.put(taskDescriptor.getTaskId(), taskDetails);
                            cache.put("activeTasks", activeTasks);
                        } finally {
                            lock.writeLock().unlock();
                        }
                    }
                }
            } else {
                // An inactive workflow has no projects to migrate, so it is renamed directly and
                // no task is recorded.
                workflowManager.updateWorkflowNameAndDescription(applicationUser, oldJiraWorkflow, newWorkflowName, oldJiraWorkflow.getDescription());
            }

            // Success is reported as soon as the migrations are started, not when they finish;
            // callers poll /tasks for the rest.
            response.put("status", "success");
            response.put("oldWorkflowName", oldWorkflowName);
            response.put("newWorkflowName", newWorkflowName);
            return Response.ok(response).build();
        }
    }
}
