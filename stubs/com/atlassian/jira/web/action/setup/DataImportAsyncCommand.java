// Stand-in for Jira's DataImportAsyncCommand: the background data import; Jira shows its Johnson event while it runs.
package com.atlassian.jira.web.action.setup;

import com.atlassian.jira.bc.dataimport.DataImportService;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.velocity.VelocityRequestContext;
import com.atlassian.johnson.JohnsonEventContainer;
import com.atlassian.johnson.event.Event;

import java.util.concurrent.Callable;

import javax.servlet.http.HttpSession;

public class DataImportAsyncCommand implements Callable<ErrorCollection> {
    private final JohnsonEventContainer eventContainer;
    private final DataImportService dataImportService;
    private final DataImportService.ImportValidationResult validationResult;
    private final Event johnsonEvent;

    /** The user, request context, session and texts of the request that started the import play no part in the stand-in's import. */
    public DataImportAsyncCommand(JohnsonEventContainer eventContainer, DataImportService dataImportService, ApplicationUser user,
            DataImportService.ImportValidationResult validationResult, Event johnsonEvent, VelocityRequestContext requestContext,
            HttpSession session, I18nHelper i18nHelper) {
        this.eventContainer = eventContainer;
        this.dataImportService = dataImportService;
        this.validationResult = validationResult;
        this.johnsonEvent = johnsonEvent;
    }

    @Override
    public ErrorCollection call() {
        eventContainer.addEvent(johnsonEvent);
        try {
            return dataImportService.doImport(validationResult);
        } finally {
            eventContainer.removeEvent(johnsonEvent);
        }
    }
}
