/*
 * Serves REST endpoints that report Jira custom fields to administrators: one field's name and
 * description translations, a JSON list of every field, and the same list as a semicolon-delimited
 * CSV download. Each endpoint first checks that the caller is a Jira administrator and then that
 * the license is valid, returning the helper's error response if either check fails. The list and
 * CSV endpoints build each field's record from the same sources in the same column order, so a
 * value added to one usually belongs in the other. Both translation maps come from helper pairs
 * that walk every installed locale plus the logged-in user's locale, keyed either by locale code
 * or by a readable language and country name.
 */
package com.telberia.jira.plugins.extender.helper.rest;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.LocaleManager;
import com.atlassian.jira.config.managedconfiguration.ConfigurationItemAccessLevel;
import com.atlassian.jira.config.managedconfiguration.ManagedConfigurationItem;
import com.atlassian.jira.config.managedconfiguration.ManagedConfigurationItemService;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.ImmutableCustomField;
import com.atlassian.jira.issue.fields.screen.FieldScreenManager;
import com.atlassian.jira.web.action.admin.translation.TranslationManager;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;

import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.log4j.Logger;
import org.ofbiz.core.entity.GenericValue;

@Path("/customFieldExport")
public class CustomFieldExportApi {

    private final static Logger log = Logger.getLogger(CustomFieldExportApi.class);

    /**
     * The services below are resolved through ComponentAccessor in the constructor instead of
     * being injected, and every request handled by this instance shares them.
     */
    private final ManagedConfigurationItemService managedConfigurationItemService;
    private final FieldScreenManager fieldScreenManager;
    private final LocaleManager localeManager;
    private final TranslationManager translationManager;

    private final ToolsHelper toolsHelper;

    /**
     * Only ToolsHelper arrives through the constructor; the other four services are looked up once
     * here.
     */
    public CustomFieldExportApi(ToolsHelper toolsHelper) {
        
        this.toolsHelper = toolsHelper;

        managedConfigurationItemService = ComponentAccessor.getComponent(ManagedConfigurationItemService.class);
        fieldScreenManager = ComponentAccessor.getComponent(FieldScreenManager.class);
        localeManager = ComponentAccessor.getComponent(LocaleManager.class);
        translationManager = ComponentAccessor.getComponent(TranslationManager.class);
    }

    /**
     * Returns JSON with the untranslated field name and both translation maps with readable keys,
     * because showNames is true; for a user working in English, a de_DE translation is keyed
     * "German (Germany)".
     */
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/translations/{customFieldId}")
    public Response translations(@PathParam("customFieldId") Long customFieldId,
                            @Context HttpServletRequest request) {

        // The permission check runs before the license check, so a non-administrator gets the
        // permission response even when the license is also invalid.
        if (!toolsHelper.isJiraAdministrator()) {
            return toolsHelper.permissionViolation();
        }

        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }

        Map<String ,Object> response = new HashMap<>();

        CustomFieldManager customFieldManager = ComponentAccessor.getCustomFieldManager();
        CustomField customField = customFieldManager.getCustomFieldObject(customFieldId);
        
        // An unknown id is answered with an empty server error rather than a not-found status.
        if (customField == null) {
            return Response.serverError().build();
        }
        
        String systemName = customField.getUntranslatedName();
        
        response.put("name", systemName);
        
        response.put("translations", getTranslations(customField, true));
        response.put("descriptionTranslations", getDescriptionTranslations(customField, true));

        return Response.ok(response).build();

    }
    

    /**
     * Returns a JSON array with one map per custom field, in the order the custom field manager
     * lists them.
     */
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/all")
    public Response all( @Context HttpServletRequest request) {
        
        if (!toolsHelper.isJiraAdministrator()) {
            return toolsHelper.permissionViolation();
        }

        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }

        ArrayList<Object> response = new ArrayList<>();

        CustomFieldManager customFieldManager = ComponentAccessor.getCustomFieldManager();
        List<CustomField> customFields = customFieldManager.getCustomFieldObjects();
        
        for (CustomField customField : customFields) {
            // The managed configuration item is fetched per field only to decide the isLocked
            // value below.
            ManagedConfigurationItem managedConfigurationItem = managedConfigurationItemService.getManagedCustomField(customField);

            Map<String, Object> customFieldMap = new HashMap<>();
            
            customFieldMap.put("id", customField.getId());
            customFieldMap.put("name", customField.getUntranslatedName());
            // A missing description becomes an empty string, so every map carries a string value
            // for this key.
            customFieldMap.put("description", customField.getUntranslatedDescription() != null ? customField.getUntranslatedDescription() : "");
            customFieldMap.put("type", customField.getCustomFieldType().getName());
            customFieldMap.put("typeKey", customField.getCustomFieldType().getKey());
            
            // A field may have no searcher, or a searcher without a descriptor; both cases give an
            // empty searcherKey.
            if (customField.getCustomFieldSearcher() != null && customField.getCustomFieldSearcher().getDescriptor() != null) {
                customFieldMap.put("searcherKey", customField.getCustomFieldSearcher().getDescriptor().getCompleteKey());
            } else {
                customFieldMap.put("searcherKey", "");
            }

            customFieldMap.put("numericId", customField.getIdAsLong());
            
            // Only the LOCKED access level reports true; any other level reports false.
            customFieldMap.put("isLocked", managedConfigurationItem.getConfigurationItemAccessLevel().equals(ConfigurationItemAccessLevel.LOCKED));
            
            customFieldMap.put("projectsCount", customField.getAssociatedProjectObjects().size());
            
            // Counts the screen tabs that hold this field's id.
            customFieldMap.put("screensCount", fieldScreenManager.getFieldScreenTabs(customField.getId()).size());
            
            customFieldMap.put("isAllProjects", customField.isAllProjects());
            customFieldMap.put("isAllIssueTypes", customField.isAllIssueTypes());
            customFieldMap.put("isGlobal", customField.isGlobal());

            // Only for a Data Center license on Jira 7.16 or later, the usage statistics are read
            // from the field's stored entity row. Unlike the CSV export, this read has no
            // fallback, so an exception here fails the whole request.
            if (toolsHelper.isDataCenterLicense() && toolsHelper.jiraVersionIsGreaterThanOrEqualTo(7, 16)) {

                ImmutableCustomField immutableCustomField = (ImmutableCustomField) customField;
                GenericValue genericValue = immutableCustomField.getGenericValue();
                // A null timestamp becomes the string "never" and a null count becomes the string
                // "0", so these keys can hold either a string or the stored value type.
                customFieldMap.put("lastValueUpdate", genericValue.getTimestamp("lastValueUpdate") == null ? "never" : genericValue.getTimestamp("lastValueUpdate"));
                customFieldMap.put("issuesWithValue", genericValue.getLong("issuesWithValue") == null ? "0" : genericValue.getLong("issuesWithValue"));

            }

            // These translations use locale codes as keys, such as "de_DE", because the
            // single-argument helpers pass showNames as false.
            customFieldMap.put("translations", getTranslations(customField));
            customFieldMap.put("descriptionTranslations", getDescriptionTranslations(customField));
            
            response.add(customFieldMap);
        }


        return Response.ok(response).build();
    }
    
    /**
     * Writes the CSV straight to the servlet response stream and then returns an empty 200,
     * because the body has already been sent.
     */
    @GET
    @Produces({MediaType.APPLICATION_JSON, "text/csv"})
    @Path("/csv")
    public Response csv( @Context HttpServletResponse response,
                         @Context HttpServletRequest request) {

        if (!toolsHelper.isJiraAdministrator()) {
            return toolsHelper.permissionViolation();
        }

        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }

        CustomFieldManager customFieldManager = ComponentAccessor.getCustomFieldManager();
        List<CustomField> customFields = customFieldManager.getCustomFieldObjects();

        try {
            // The current epoch milliseconds make each download's file name distinct.
            response.setHeader("Content-Disposition", "attachment; filename=customFields_" + System.currentTimeMillis() + ".csv");
            response.setContentType("text/csv");

            // The CSV printer writes through this UTF-8 writer, which is flushed and closed at the
            // end of the export.
            OutputStreamWriter osw = new OutputStreamWriter(response.getOutputStream(), StandardCharsets.UTF_8);

            // Semicolon delimiter and LF record separator; the builder starts from the default
            // format, so a cell holding a delimiter or a line break, such as the joined
            // translations, is quoted.
            CSVFormat csvFileFormat = CSVFormat.Builder.create().setDelimiter(";").setRecordSeparator("\n").build();
            CSVPrinter csvFilePrinter = new CSVPrinter(osw, csvFileFormat);

            List<String> row = new ArrayList<>();

            row.add("id");
            row.add("name");
            row.add("description");
            row.add("type");
            row.add("typeKey");
            row.add("searcherKey");
            row.add("numericId");
            row.add("isLocked");
            row.add("projectsCount");
            row.add("screensCount");

            row.add("isAllProjects");
            row.add("isAllIssueTypes");
            row.add("isGlobal");

            // The two statistics columns are added to the header under the same condition used for
            // each data row, keeping the header and data columns in step.
            if (toolsHelper.isDataCenterLicense() && toolsHelper.jiraVersionIsGreaterThanOrEqualTo(7, 16)) {
                row.add("lastValueUpdate");
                row.add("issuesWithValue");
            }

            row.add("translations");
            row.add("descriptionTranslations");

            csvFilePrinter.printRecord(row);


            for (CustomField customField : customFields) {
                ManagedConfigurationItem managedConfigurationItem = managedConfigurationItemService.getManagedCustomField(customField);

                row = new ArrayList<>();

                row.add(customField.getId());
                row.add(customField.getUntranslatedName());
                row.add(customField.getUntranslatedDescription());
                row.add(customField.getCustomFieldType().getName());
                row.add(customField.getCustomFieldType().getKey());
                

                if (customField.getCustomFieldSearcher() != null && customField.getCustomFieldSearcher().getDescriptor() != null) {
                    row.add(customField.getCustomFieldSearcher().getDescriptor().getCompleteKey());
                } else {
                    row.add("");
                }
                
                // The row is a list of strings, so numbers and booleans here and below are turned
                // into text before they are added.
                row.add(customField.getIdAsLong().toString());

                row.add(managedConfigurationItem.getConfigurationItemAccessLevel().equals(ConfigurationItemAccessLevel.LOCKED) + "");

                row.add(customField.getAssociatedProjectObjects().size() + "");

                row.add(fieldScreenManager.getFieldScreenTabs(customField.getId()).size() + "");

                row.add(customField.isAllProjects() + "");
                row.add(customField.isAllIssueTypes() + "");
                row.add(customField.isGlobal() + "");

                if (toolsHelper.isDataCenterLicense() && toolsHelper.jiraVersionIsGreaterThanOrEqualTo(7, 16)) {

                    // A failed cast or a failed read adds "no data" through the catch block
                    // instead of ending the export.
                    try {
                        ImmutableCustomField immutableCustomField = (ImmutableCustomField) customField;
                        GenericValue genericValue = immutableCustomField.getGenericValue();

                        // The column is read only if the entity model defines it; if it does not,
                        // the same default is used as for a null value.
                        if (genericValue.getModelEntity().getField("lastValueUpdate") != null) {
                            row.add(genericValue.getTimestamp("lastValueUpdate") == null ? "never" : genericValue.getTimestamp("lastValueUpdate") + "");
                        } else {
                            row.add("never");
                        }

                        if (genericValue.getModelEntity().getField("issuesWithValue") != null) {
                            row.add(genericValue.getLong("issuesWithValue") == null ? "0" : genericValue.getLong("issuesWithValue") + "");
                        } else {
                            row.add("0");
                        }

                    } catch (Exception ex) {
                        row.add("no data");
                        row.add("no data");
                    }

                }



                // Joins all translations into one cell, one "locale: text" per line with no
                // trailing newline. For example, {de_DE=Kunde, fr_FR=Client} gives "de_DE:
                // Kunde\nfr_FR: Client", in HashMap iteration order. An empty map gives an empty
                // cell.
                StringBuilder sTranslations = new StringBuilder();
                int counter = 0;
                for (Map.Entry<String, String> trans : getTranslations(customField).entrySet()) {
                    if (counter > 0) {
                        sTranslations.append("\n");
                    }
                    sTranslations.append(trans.getKey() + ": " + trans.getValue());
                    counter++;
                }
                row.add(sTranslations.toString());

                sTranslations = new StringBuilder();
                counter = 0;
                for (Map.Entry<String, String> trans : getDescriptionTranslations(customField).entrySet()) {
                    if (counter > 0) {
                        sTranslations.append("\n");
                    }
                    sTranslations.append(trans.getKey() + ": " + trans.getValue());
                    counter++;
                }
                row.add(sTranslations.toString());


                csvFilePrinter.printRecord(row);
            }

            // Flushing pushes buffered CSV text to the client before the writer and the underlying
            // servlet stream are closed.
            osw.flush();
            osw.close();

        } catch (Exception e) {
            e.printStackTrace();
            // The extra details are logged only at debug level; the error entry below is always
            // logged.
            if (log.isDebugEnabled()) {
                log.debug(e.getMessage());
                log.debug(e.getStackTrace());
                log.debug(e.toString());
                log.debug(e.getStackTrace().toString());
            }
            log.error("CSV export of custom fields failed", e);
            return Response.serverError().build();
        }

       return Response.ok().build();
    }

    /**
     * Keys are Locale.toString codes, as used by the list and CSV exports.
     */
    private Map<String, String> getTranslations (CustomField customField) {
        return getTranslations(customField, false);
    }

    /**
     * Collects the name translation for each installed locale that has one, then for the logged-in
     * user's locale. Because the map is a HashMap, an entry with the same key is overwritten. The
     * user-locale entry is written last, so it wins. With showNames, a locale without a country
     * such as "de" is keyed "German ()", and two locales with the same display text share one key.
     */
    private Map<String, String> getTranslations (CustomField customField, boolean showNames) {
        Locale defaultLocale = localeManager.getLocaleFor(ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser());
        Set<Locale> installedLocales = localeManager.getInstalledLocales();

        Map<String, String> translations = new HashMap<>();

        for (Locale locale : installedLocales) {
            String translation = translationManager.getCustomFieldNameTranslation(customField, locale);
            if (translation != null)
                translations.put(showNames ? locale.getDisplayLanguage(defaultLocale) + " (" + locale.getDisplayCountry(defaultLocale) + ")" : locale.toString(), translation);
        }

        String translation = translationManager.getCustomFieldNameTranslation(customField, defaultLocale);
        if (translation != null)
            translations.put(showNames ? defaultLocale.getDisplayLanguage(defaultLocale) + " (" + defaultLocale.getDisplayCountry(defaultLocale) + ")" : defaultLocale.toString(), translation);

        return translations;
    }

    private Map<String, String> getDescriptionTranslations (CustomField customField) {
        return getDescriptionTranslations(customField, false);
    }

    /**
     * Mirrors getTranslations but reads description translations, with the same keying and
     * overwrite rules.
     */
    private Map<String, String> getDescriptionTranslations (CustomField customField, boolean showNames) {
        Locale defaultLocale = localeManager.getLocaleFor(ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser());
        Set<Locale> installedLocales = localeManager.getInstalledLocales();

        Map<String, String> translations = new HashMap<>();

        for (Locale locale : installedLocales) {
            String translation = translationManager.getCustomFieldDescriptionTranslation(customField, locale);
            if (translation != null)
                translations.put(showNames ? locale.getDisplayLanguage(defaultLocale) + " (" + locale.getDisplayCountry(defaultLocale) + ")" : locale.toString(), translation);
        }

        String translation = translationManager.getCustomFieldDescriptionTranslation(customField, defaultLocale);
        if (translation != null)
            translations.put(showNames ? defaultLocale.getDisplayLanguage(defaultLocale) + " (" + defaultLocale.getDisplayCountry(defaultLocale) + ")" : defaultLocale.toString(), translation);

        return translations;
    }




}
