/*
 * Exposes two administrator-only GET endpoints under /i18n. Each one scans every key of the
 * resource bundle for a requested locale and returns the matching key/translation pairs as JSON. A
 * request passes the administrator check, then the license check, then walks the bundle's key
 * enumeration once and collects matches into a list of small maps. One endpoint matches on the key
 * text and the other on the translated text. Both add the elapsed scan time from getExecTime.
 */
package com.telberia.jira.plugins.extender.i18nTranslations;

import com.atlassian.jira.config.LocaleManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;

@Path("/i18n")
public class i18nTranslations {

    private final static Logger log = Logger.getLogger(i18nTranslations.class);

    private final LocaleManager localeManager;
    private final ToolsHelper toolsHelper;

    public i18nTranslations(@JiraImport LocaleManager localeManager,
                            ToolsHelper toolsHelper) {
        this.localeManager = localeManager;
        this.toolsHelper = toolsHelper;
    }


    /**
     * Matching is a case-sensitive substring test on the key, so "summary" finds
     * "issue.field.summary" but not "Summary". The response has the shape {"i18n": [{"key": ...,
     * "translation": ...}, ...], "time": "..."}.
     */
    @GET
    @Path("/search/byKey/{locale}/{key}")
    @Produces("application/json")
    public Response getAllTranslationsByKey(@PathParam("key") String key, @PathParam("locale") String locale) {
        if (log.isDebugEnabled()) {
            log.debug("key: " + key);
            log.debug("locale: " + locale);
        }

        // Permission is checked before the license, so a non-administrator gets the permission
        // response even when the license is also invalid.
        if (!toolsHelper.isJiraAdministrator()) {
            return toolsHelper.permissionViolation();
        }

        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }

        // Timing starts only after both checks pass, so rejected requests are never timed.
        long start = System.currentTimeMillis();
        Map<String, Object> response = new HashMap<>();
        List propertyList = new ArrayList();

        Enumeration<String> i18nKeys = toolsHelper.getI18nHelper(locale).getResourceBundle().getKeys();
        while (i18nKeys.hasMoreElements()) {
            String i18nKey = i18nKeys.nextElement();
            // Results come out in the order of the bundle's key enumeration and are not sorted.
            if (i18nKey.contains(key)) {
                Map propertyValues = new HashMap();
                propertyValues.put("key", i18nKey);
                propertyValues.put("translation", toolsHelper.getI18nHelper(locale).getUnescapedText(i18nKey));
                propertyList.add(propertyValues);
            }
        }
        response.put("i18n", propertyList);
        response.put("time", getExecTime(start));

        return Response.ok(response).build();
    }

    /**
     * Matching is on the translated text and ignores case: both sides are lowercased before the
     * substring test, so "Bug" matches "bug" and "Bugs".
     */
    @GET
    @Path("/search/byTranslation/{locale}/{translation}")
    @Produces("application/json")
    public Response getAllTranslationsByTranslation(@PathParam("translation") String translation, @PathParam("locale") String locale) {
        if (log.isDebugEnabled()) {
            log.debug("translation: " + translation);
            log.debug("locale: " + locale);
        }

        if (!toolsHelper.isJiraAdministrator()) {
            return toolsHelper.permissionViolation();
        }

        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }

        long start = System.currentTimeMillis();
        Map<String, Object> response = new HashMap<>();
        List propertyList = new ArrayList();

        Enumeration<String> i18nKeys = toolsHelper.getI18nHelper(locale).getResourceBundle().getKeys();

        while (i18nKeys.hasMoreElements()) {
            String i18nKey = i18nKeys.nextElement();

            // The translation of every key is fetched, not only of the matches, because the text
            // must be known before it can be tested.
            String translationString = toolsHelper.getI18nHelper(locale).getUnescapedText(i18nKey);

            if (log.isDebugEnabled()) {
                log.debug("i18n_Key: " + i18nKey);
                log.debug("i18n_getI18nHelperKey: " + translationString);
                log.debug("translation: " + translation.toLowerCase());
            }

            // toLowerCase without an argument uses the JVM default locale, which decides how
            // letters are folded on both sides.
            if (translationString.toLowerCase().contains(translation.toLowerCase())) {
                Map propertyValues = new HashMap();
                propertyValues.put("key", i18nKey);
                propertyValues.put("translation", translationString);
                propertyList.add(propertyValues);
            }
        }
        response.put("i18n", propertyList);
        response.put("time", getExecTime(start));

        return Response.ok(response).build();
    }



    /**
     * Prints the elapsed milliseconds as whole seconds and milliseconds with a literal "s"
     * appended. For example, 1234 ms yields "1.234s".
     */
    private String getExecTime(long start) {
        long elapsed = System.currentTimeMillis() - start;

        return String.format("%d.%03ds", elapsed / 1000, elapsed % 1000);
    }
}
