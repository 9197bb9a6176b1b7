/*
 * REST resource under /xmlbackup that lets a system administrator list the files in Jira's export
 * and import directories, write an XML backup into the export folder, and start and then poll an
 * asynchronous restore. Every endpoint checks administrator rights first and the license second
 * through ToolsHelper, and returns that helper's response before doing any work. Backup runs
 * synchronously through ExportService. Restore validates the import, then installs a new
 * ImportTaskManager under a lock and submits an import command to it. The manager lives in the
 * servlet context under a fixed key, so the status and restore endpoints read the same manager
 * whichever instance serves the request.
 */
package com.telberia.jira.plugins.extender.backup;

import com.atlassian.core.util.DataUtils;
import com.atlassian.jira.bc.ServiceOutcome;
import com.atlassian.jira.bc.dataimport.DataImportParams;
import com.atlassian.jira.bc.dataimport.DataImportService;
import com.atlassian.jira.bc.dataimport.ExportService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.jira.event.operation.SpanningOperation;
import com.atlassian.jira.event.operation.SpanningOperationType;
import com.atlassian.jira.task.AlreadyExecutingException;
import com.atlassian.jira.task.ImportTaskManager;
import com.atlassian.jira.task.ImportTaskManagerImpl;
import com.atlassian.jira.task.TaskDescriptor;
import com.atlassian.jira.task.TaskProgressSink;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.johnson.JohnsonEventType;
import com.atlassian.jira.util.johnson.JohnsonProvider;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.jira.util.velocity.VelocityRequestContextFactory;
import com.atlassian.jira.web.action.setup.DataImportAsyncCommand;
import com.atlassian.jira.web.servletcontext.ServletContextReference;
import com.atlassian.johnson.JohnsonEventContainer;
import com.atlassian.johnson.event.Event;
import com.atlassian.johnson.event.EventLevel;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;

/**
 * Stateless apart from the servlet-context reference to the import task manager, which restore
 * replaces and status only reads.
 */
@Path("/xmlbackup")
public class XmlBackup {
    private static final Logger log = Logger.getLogger(XmlBackup.class);
    /**
     * Used both as the maintenance event's message during the restore and as the message in a
     * successful restore response, so both show the same text.
     */
    private static final String JIRA_MESSAGE = "Jira is currently being restored from backup";
    /**
     *    guards checking and installing the restore task manager
     */
    private static final Object RESTORE_LOCK = new Object();
    /**
     *    task manager for restore operation
     */
    private ServletContextReference<ImportTaskManager> taskManagerReference  = new ServletContextReference("jira.import.task.manager");

    /**
     *    helper for permission and license checks
     */
    private final ToolsHelper toolsHelper;

    /**
     * Constructor.
     * @param toolsHelper helper for permission and license checks
     */
    public XmlBackup(ToolsHelper toolsHelper) {
        this.toolsHelper = toolsHelper;
    }

    /**
     *    return directory export informations
     * @return Response
     */
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/checkDirectory/export")
    public Response checkDirectoryExport(@QueryParam("formatDate") boolean formatDate, @Context HttpServletRequest request) {
        log.debug("checkDirectoryExport - status - ");
        if (!toolsHelper.isSystemAdministrator()) {
            return toolsHelper.permissionViolation();
        }
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }

        // Uses the export directory reported by JiraHome, while backup writes to the "export"
        // folder it builds from the home path in getSafeBackupPath.
        JiraHome jiraHome = ComponentAccessor.getComponent(JiraHome.class);
        return Response.ok(getPathInformations("export",formatDate,jiraHome.getExportDirectory())).build();
    }
    /**
     *    return directory informations
     * @return Response
     */
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/checkDirectory/import")
    public Response checkDirectoryRestore(@QueryParam("formatDate") boolean formatDate,@Context HttpServletRequest request) {
        log.debug("checkDirectoryRestore - status - ");
        if (!toolsHelper.isSystemAdministrator()) {
            return toolsHelper.permissionViolation();
        }
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }

        JiraHome jiraHome = ComponentAccessor.getComponent(JiraHome.class);
        return Response.ok(getPathInformations("import", formatDate,jiraHome.getImportDirectory())).build();
    }

    /**
     * Builds the JSON body shared by both directory endpoints: directoryType, the absolute path
     * and a list of regular files with name, size in bytes and lastModified. The listing is not
     * recursive and subdirectories are skipped. A missing directory yields an empty list instead
     * of an error.
     */
    private Map<String, Object> getPathInformations(String directoryType, boolean formatDate, File directory) {
        Map<String, Object> response = new HashMap<String, Object>();
        File[] importDirectoryElements = directory.listFiles();
        // listFiles returns null when the directory is missing or unreadable
        if (importDirectoryElements == null) {
            importDirectoryElements = new File[0];
        }
        ArrayList<HashMap<String,Object>> filesInPath = new ArrayList<HashMap<String, Object>>();
        for (File importDirectoryElement : importDirectoryElements) {
            if (importDirectoryElement.isFile()) {
                HashMap<String,Object> fileInformations = new HashMap<String, Object>();
                fileInformations.put("name", importDirectoryElement.getName());
                fileInformations.put("size", importDirectoryElement.length());
                // A new formatter is created for each file, so no SimpleDateFormat instance is
                // shared between requests. It formats in the server's default time zone.
                SimpleDateFormat sdfOutput = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                // With formatDate false the raw epoch milliseconds are returned as a long. With
                // true the value becomes a string such as "2020-01-02 03:04:05.678".
                // File.lastModified gives 0 if the file vanished after listing.
                fileInformations.put("lastModified", formatDate ? sdfOutput.format(importDirectoryElement.lastModified()) : importDirectoryElement.lastModified());
                filesInPath.add(fileInformations);
            }
        }
        response.put("directoryType", directoryType);
        // The absolute path is reported, so clients see the resolved location rather than a
        // relative one.
        response.put("path", directory.getAbsolutePath());
        response.put("files", filesInPath);
        return response;
    }

    /**
     *    create an XML backup in the export directory of Jira home
     * @param reqValue JSON Object with field 'fileName'
     * @return Response
     * @throws JSONException
     */

    @POST
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/backup")
    public Response backup(final String reqValue, @Context HttpServletRequest request) throws JSONException {
        log.debug("XmlBackup - backup - "  + reqValue);
        if (!toolsHelper.isSystemAdministrator()) {
            return toolsHelper.permissionViolation();
        }
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }

        Map<String, Object> response = new HashMap<String, Object>();
        String fileName = "";
        // Built outside the try below, so a body that is not valid JSON throws JSONException out
        // of the method instead of producing a fieldRequired response.
        JSONObject jsonObject = new JSONObject(reqValue);

        try {
            // A missing key throws and is answered as a missing field. Only the exact empty string
            // is rejected here, so a name of spaces passes and is trimmed below.
            fileName = jsonObject.getString("fileName");

            if (fileName.equals("")) {
                return toolsHelper.fieldRequired("fileName");
            }

        } catch (JSONException e) {
            return toolsHelper.fieldRequired("fileName");
        }
        try {
            String filePath = DataUtils.getZipFilename(fileName.trim());

            final File safeBackupPath = getSafeBackupPath();

            final File potentialFile = new File(filePath);
            // Only the last name component of the requested path is kept and placed in the export
            // folder. For example "../tmp/mybackup.zip" becomes "<home>/export/mybackup.zip", so
            // the request cannot choose the directory.
            final File potentialSafeFile = new File(safeBackupPath, potentialFile.getName());
            final String destinationFile = potentialSafeFile.getAbsoluteFile().toString();


            // An existing file that cannot be written is refused before the export starts. An
            // existing writable file is not refused here.
            if (potentialSafeFile.exists() && !potentialSafeFile.canWrite()) {
                response.put("message", "file " + destinationFile + " already exist and can't by overwrite");
                response.put("status", "canceled");
                return Response.serverError().entity(response).build();
            }
            filePath = destinationFile;

            final ExportService exportService = ComponentAccessor.getComponent(ExportService.class);
            final ApplicationUser user = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();


            // Runs the whole export in the request thread, with a null sink, so no progress is
            // reported. The request returns only once the export is finished or has failed.
            ServiceOutcome<Void> outcome = exportService.export(user, filePath, TaskProgressSink.NULL_SINK);
            if (!outcome.isValid()) {
                ArrayList<Map<String, String>> errorList = new ArrayList<Map<String, String>>();
                // A VALIDATION_FAILED reason is answered with one fixed message instead of the
                // per-field errors. Any other failure reports each field error with its key
                // lowercased.
                if (outcome.getErrorCollection().getReasons().contains(ErrorCollection.Reason.VALIDATION_FAILED)) {
                    Map<String, String> errorMap = new HashMap<String, String>();
                    errorMap.put("errorMessage", "fix invalid xml characters");
                    errorList.add(errorMap);
                    response.put("errors", errorList);
                    response.put("status", "canceled");
                    return Response.serverError().entity(response).build();

                } else {
                    Map<String, String> errorValidMap = outcome.getErrorCollection().getErrors();

                    for (String mapKey : errorValidMap.keySet()) {
                        String value = errorValidMap.get(mapKey);
                        Map<String, String> errorMap = new HashMap<String, String>();
                        errorMap.put("errorFieldName", mapKey.toLowerCase());
                        errorMap.put("errorMessage", value);
                        errorList.add(errorMap);
                    }


                    // If the outcome carries no field errors, the "errors" key is omitted, but the
                    // status is still "canceled" with HTTP 500.
                    if (!errorList.isEmpty()) {
                        response.put("errors", errorList);
                    }
                    response.put("status", "canceled");

                    return Response.serverError().entity(response).build();
                }
            }


            // fileName echoes the name as sent by the client, while filePath holds the absolute
            // path actually written.
            response.put("message", "Backup created");
            response.put("filePath", filePath);
            response.put("fileName", fileName);
            response.put("status", "done");
            return Response.ok(response).build();

        } catch (Exception e) {

            // Any exception thrown after parsing ends here, including one thrown by the export. It
            // is reported as status "error" with the exception's toString text instead of
            // propagating.
            response.put("message", "exception occurred backing up: " + e);
            response.put("status", "error");
            return Response.serverError().entity(response).build();
        }
    }

    /**
     *    return status of restoring
     * @return Response
     */
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/restore/status")
    public Response status(@Context HttpServletRequest request) {
        log.debug("XmlBackup - status - ");
        Map<String, Object> response = new HashMap<String, Object>();


        if (!toolsHelper.isSystemAdministrator()) {
            return toolsHelper.permissionViolation();
        }
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }

        // Re-creating the reference is cheap because it is keyed by name. The manager itself is
        // stored in the servlet context, so this sees whatever manager the last restore installed.
        taskManagerReference = new ServletContextReference("jira.import.task.manager");

        if (taskManagerReference.get() != null) {
                // Only an unfinished task counts as busy. It is returned as HTTP 500 with status
                // "in progress", its start time and its description. A finished task, no task or
                // no manager all give HTTP 200 "nothing to do".
                TaskDescriptor taskDescriptor = taskManagerReference.get().getTask();
                if (taskDescriptor != null && !taskDescriptor.isFinished()) {
                    response.put("message", "another restore operation is in progress");
                    ArrayList<Map<String, String>> infoList = new ArrayList<Map<String, String>>();
                    Map<String, String> infoMap = new HashMap<String, String>();
                    infoMap.put("startedDate", taskDescriptor.getStartedTimestamp().toString());
                    infoMap.put("description", taskDescriptor.getDescription());
                    infoList.add(infoMap);
                    response.put("details", infoList);
                    response.put("status", "in progress");
                    return Response.serverError().entity(response).build();
                }
        }

        response.put("status", "nothing to do");
        return Response.ok(response).build();
    }


    /**
     * restore.
     * @param reqValue string with fields 'fileName' and 'license'
     * @return response Object
     * @throws JSONException
     */

    @POST
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/restore")
    public Response restore(final String reqValue, @Context HttpServletRequest request) throws JSONException {
        // the request body may carry a license key, so it is not logged
        log.debug("XmlBackup - restore - ");

        Map<String, Object> response = new HashMap<String, Object>();


        if (!toolsHelper.isSystemAdministrator()) {
            return toolsHelper.permissionViolation();
        }
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();

        }



        taskManagerReference = new ServletContextReference("jira.import.task.manager");

        // Early check done before parsing and validation so a busy system is reported cheaply. It
        // is not atomic with the install below, which is why the check is repeated inside the
        // lock.
        if (taskManagerReference.get() != null) {
            TaskDescriptor taskDescriptor = taskManagerReference.get().getTask();
            if (taskDescriptor != null && !taskDescriptor.isFinished()) {
                response.put("message", "another restore operation is in progress");
                ArrayList<Map<String, String>> infoList = new ArrayList<Map<String, String>>();
                Map<String, String> infoMap = new HashMap<String, String>();
                infoMap.put("startedDate", taskDescriptor.getStartedTimestamp().toString());
                infoMap.put("description", taskDescriptor.getDescription());
                infoList.add(infoMap);
                response.put("details", infoList);
                response.put("status", "canceled");
                return Response.serverError().entity(response).build();
            }
        }

        String fileName = "";
        String license = "";
        // As in backup, malformed JSON throws out of the method, because only the field lookups
        // are inside try blocks.
        JSONObject jsonObject = new JSONObject(reqValue);

        try {
            fileName = jsonObject.getString("fileName");
        } catch (JSONException e) {
            return toolsHelper.fieldRequired("fileName");
        }
        try {
            // The license is optional. When absent it stays the empty string and is passed to the
            // import parameters that way.
            license = jsonObject.getString("license");
        } catch (JSONException e) {
            log.debug("Dashboard - license - skip");
        }

        JohnsonProvider johnsonProvider = ComponentAccessor.getComponent(JohnsonProvider.class);
        DataImportService dataImportService = ComponentAccessor.getComponent(DataImportService.class);

        ApplicationUser user = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();


        VelocityRequestContextFactory velocityRequestContextFactory = ComponentAccessor.getComponent(VelocityRequestContextFactory.class);

        DataImportParams params = buildDataImportParameters(fileName, license);
        // Validation runs before any task manager is installed, so a rejected file or license
        // leaves the current manager and its task untouched.
        DataImportService.ImportValidationResult result = dataImportService.validateImport(user, params);

        if (!result.isValid()) {

            ArrayList<Map<String, String>> errorList = new ArrayList<Map<String, String>>();
            Map<String, String> errorValidMap = result.getErrorCollection().getErrors();

            // Same error mapping as in backup: each field key is lowercased and becomes
            // errorFieldName next to its message.
            for (String mapKey : errorValidMap.keySet()) {
                String value = errorValidMap.get(mapKey);
                Map<String, String> errorMap = new HashMap<String, String>();
                errorMap.put("errorFieldName", mapKey.toLowerCase());
                errorMap.put("errorMessage", value);

                errorList.add(errorMap);
            }

            if (!errorList.isEmpty()) {
                response.put("errors", errorList);
            }
            response.put("status", "canceled");

            return Response.serverError().entity(response).build();
            }

            // Makes the busy check and the install of a new manager one step among restore
            // requests handled here. Without it, two requests passing the earlier check could both
            // install a manager and start two imports.
            synchronized (RESTORE_LOCK) {
            taskManagerReference = new ServletContextReference("jira.import.task.manager");
            ImportTaskManager currentManager = taskManagerReference.get();
            if (currentManager != null && currentManager.getTask() != null && !currentManager.getTask().isFinished()) {
                response.put("message", "another restore operation is in progress");
                response.put("status", "canceled");
                return Response.serverError().entity(response).build();
            }

            // Replaces the stored manager. After this, status no longer sees any task held by the
            // previous manager.
            taskManagerReference.set(new ImportTaskManagerImpl());



            JohnsonEventContainer eventCont = johnsonProvider.getContainer();
            try {
                // The IMPORT event is a non-dismissible warning. It is handed to the import
                // command together with the event container and the validation result.
                Event event = new Event(JohnsonEventType.IMPORT.eventType(), JIRA_MESSAGE, EventLevel.get("warning"));
                event.addAttribute("dismissible", false);
                // getSession(false) does not create a session, so the command receives null when
                // the caller has none.
                DataImportAsyncCommand importCallable = new DataImportAsyncCommand(eventCont, dataImportService, user, result, event, velocityRequestContextFactory.getJiraVelocityRequestContext(), request.getSession(false), ComponentAccessor.getI18nHelperFactory().getInstance(user));
                Locale locale = ComponentAccessor.getJiraAuthenticationContext().getLocale();
                // The description passed here, which contains the requested file name, is what
                // status later returns as "description" while the task runs.
                taskManagerReference.get().submitTask(importCallable, "Extender for Jira - Backup restore from file " + fileName, SpanningOperation.builder().type(SpanningOperationType.EXTERNAL_IMPORT).generatedId().build());
                // Called with the current user's locale right after submission, on the manager
                // that now holds the task.
                taskManagerReference.get().prepareCachedResourceBundleStrings(locale);

            } catch (AlreadyExecutingException e) {
                response.put("message", "another restore operation is in progress");
                response.put("status", "canceled");
                return Response.serverError().entity(response).build();
            } catch (RejectedExecutionException e) {
                response.put("message", "rejected execution");
                response.put("status", "canceled");
                return Response.serverError().entity(response).build();
            }
            }
        // Success only means the import was submitted. Clients poll /restore/status until it
        // reports "nothing to do" again.
        response.put("message", JIRA_MESSAGE);
        response.put("status", "in progress");

        return Response.ok(response).build();
    }

    /**
     * buildDataImportParameters.
     * @param fileName name of backup
     * @param licenseString license string, may be empty
     * @return import parameters
     */
    private DataImportParams buildDataImportParameters(final String fileName, final String licenseString) {
        // Quick import and default paths are switched on and downgrade is refused. The file name
        // and license string are passed through exactly as received from the request.
        DataImportParams.Builder builder = new DataImportParams.Builder(fileName)
                .setLicenseString(licenseString)
                .setUseDefaultPaths(true)
                .setQuickImport(true)
                .setAllowDowngrade(false);
        return builder.build();
    }

    /**
     * safeBackupPath.
     * @return File
     */
    private File getSafeBackupPath() {
        // Resolves "export" under the Jira home as an absolute path. backup places every output
        // file directly inside this folder.
        return new File(jiraHome().getHome(), "export").getAbsoluteFile();
    }

    /**
     * jiraHome.
     * @return JiraHome
     */
    private JiraHome jiraHome() {
        // Looked up on each call instead of being injected through the constructor.
        return ComponentAccessor.getComponentOfType(JiraHome.class);
    }

}
