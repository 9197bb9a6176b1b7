/*
 * Workflow validator that blocks a transition unless the issue earlier left a configured status,
 * judged from its status change history. The configured status id is resolved through
 * StatusManager, and each history entry's from-status text is compared with that status's name and
 * its translation, ignoring case. The mostRecent setting chooses between searching the whole
 * history and checking only the last entry. Errors accumulate in an InvalidInputException kept in
 * a field and are thrown only when the license is valid.
 */
package com.telberia.jira.plugins.extender.workflows.validators;

import com.atlassian.jira.config.StatusManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.changehistory.ChangeHistoryManager;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;
import com.telberia.jira.plugins.extender.helper.field.FieldService;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.InvalidInputException;
import com.opensymphony.workflow.Validator;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Implementation {@link Validator} for the workflow validator function
 * "Previous Issue Status"
 */
public class PreviousIssueStatus implements Validator{

    private final static Logger log = Logger.getLogger(PreviousIssueStatus.class);

    private final ToolsHelper toolsHelper;
    /**
     * Error holder created in the constructor and shared by every validate call on this instance;
     * addErrorToField returns the holder to keep using.
     */
    private InvalidInputException errorsMap;

    private final String DEFAULT_ERROR_MESSAGE ="The previous status does not meet the validation.";

    private final FieldService fieldService;
    private final ChangeHistoryManager changeHistoryManager;
    private final StatusManager statusManager;

    /*
     * Initializes OSGi interface implementations via constructor injection.
     */
    public PreviousIssueStatus(FieldService fieldService, ToolsHelper toolsHelper, @JiraImport StatusManager statusManager, @JiraImport ChangeHistoryManager changeHistoryManager){
        this.toolsHelper = toolsHelper;
        this.changeHistoryManager = changeHistoryManager;
        this.fieldService = fieldService;
        errorsMap = new InvalidInputException();
        this.statusManager = statusManager;
    }

    @Override
    public void validate(Map transientVars, Map args, PropertySet ps)
            throws InvalidInputException {

        final MutableIssue issue = (MutableIssue) transientVars.get("issue");


        // selectedStatus must be present and resolve to a status, since both the argument and the
        // returned Status are dereferenced directly.
        final Status status = statusManager.getStatus(args.get("selectedStatus").toString());
        final String statusName = status.getName();
        final String statusNameTranslation = status.getNameTranslation();
        final String mostRecent = (String) args.get("mostRecent");
        final String validationMessage = (String) args.get("validationMessage");

        if (log.isDebugEnabled()) {
            log.debug("statusName:"+statusName);
            log.debug("statusNameTranslation:"+statusNameTranslation);
        }


        // Each entry records one status change, and getFromString is the text of the status the
        // issue left.
        List<ChangeItemBean> statusHistory = changeHistoryManager.getChangeItemsForField(issue, "status");

        // An issue that never changed status has no previous status, so it fails regardless of
        // mostRecent.
        if(statusHistory.isEmpty()){
            errorsMap = fieldService.addErrorToField(errorsMap, DEFAULT_ERROR_MESSAGE, null, validationMessage,"no", transientVars);
        }
        else {
            String historyStatusName = null;
            if (log.isDebugEnabled()) {
                log.debug("mostRecent status:"+mostRecent);
            }

            // Any value other than yes searches the whole history; mostRecent must not be null
            // because equals is called on it.
            if(!mostRecent.equals("yes")) {
                boolean previousStatusValidation = false;
                for (ChangeItemBean changeItemBean : statusHistory) {
                    historyStatusName = changeItemBean.getFromString();
                    if (log.isDebugEnabled()) {
                        log.debug("history status:"+historyStatusName);
                    }
                    // Matches either the name or its translation, ignoring case, so an entry in
                    // progress matches a status named In Progress; the first match ends the
                    // search.
                    if(historyStatusName.equalsIgnoreCase(statusName) || historyStatusName.equalsIgnoreCase(statusNameTranslation)){
                        previousStatusValidation = true;
                        break;
                    }
                }
                if (!previousStatusValidation) {
                    errorsMap = fieldService.addErrorToField(errorsMap, DEFAULT_ERROR_MESSAGE, null, validationMessage,"no", transientVars);
                }


            } else {
                // Reversal reorders the list in place and puts the original last entry at index 0,
                // which is treated as the latest change.
                Collections.reverse(statusHistory);
                if (log.isDebugEnabled()) {
                    log.debug("last history status:"+statusHistory.get(0).getToString());
                }
                // Only the status left in that single change is checked: for entries Open to In
                // Progress and then In Progress to Review, a configured In Progress passes and a
                // configured Open fails.
                historyStatusName = statusHistory.get(0).getFromString();

                if(!(historyStatusName.equalsIgnoreCase(statusName) || historyStatusName.equalsIgnoreCase(statusNameTranslation))){
                    errorsMap = fieldService.addErrorToField(errorsMap, DEFAULT_ERROR_MESSAGE, null, validationMessage,"no", transientVars);
                }
            }
        }

        // With an invalid license, errors are collected but not thrown, so the transition
        // proceeds.
        if (toolsHelper.isLicenseIsValid() && toolsHelper.validationHasAnyError(errorsMap)) {
            throw new InvalidInputException(errorsMap);
        }
    }


}
