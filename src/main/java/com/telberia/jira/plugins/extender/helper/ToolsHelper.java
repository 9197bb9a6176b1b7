/*
 * Collects shared helper routines for Jira-facing code: entity queries through the OfBiz
 * delegator, user, group, project and permission lookups, i18n helper selection, REST error
 * responses, license checks, and XML persistence of templates, tokens, libraries and clipboard
 * entries. Persistence runs through one pair of methods. getJaxbContentString marshals a supported
 * object to XML before ExtenderConfiguration stores it, and getUnmarshallerObject supplies the
 * reader that turns stored text back into objects; most loaders turn empty or unreadable content
 * into an empty container or null. Jira build version checks gate the reflective calls and the
 * classic transition view. Request helpers cover redirects, client addresses, XSRF tokens and
 * audit records, which get one retry.
 */
package com.telberia.jira.plugins.extender.helper;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.auditing.AffectedUser;
import com.atlassian.jira.auditing.AuditingCategory;
import com.atlassian.jira.auditing.AuditingManager;
import com.atlassian.jira.auditing.ChangedValue;
import com.atlassian.jira.auditing.RecordRequest;
import com.atlassian.jira.bc.user.UserPropertyService;
import com.atlassian.jira.bc.user.search.UserSearchParams;
import com.atlassian.jira.bc.user.search.UserSearchService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.LocaleManager;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.entity.property.EntityProperty;
import com.atlassian.jira.entity.property.EntityPropertyService;
import com.atlassian.jira.i18n.CachingI18nFactory;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.plugin.workflow.WorkflowConditionModuleDescriptor;
import com.atlassian.jira.plugin.workflow.WorkflowFunctionModuleDescriptor;
import com.atlassian.jira.plugin.workflow.WorkflowValidatorModuleDescriptor;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.security.xsrf.XsrfTokenGenerator;
import com.atlassian.jira.sharing.SharePermission;
import com.atlassian.jira.sharing.SharedEntity;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.BuildUtilsInfo;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.JiraUrlCodec;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.jira.util.velocity.VelocityRequestContext;
import com.atlassian.jira.util.velocity.VelocityRequestContextFactory;
import com.atlassian.jira.web.ExecutingHttpRequest;
import com.atlassian.jira.web.bean.WorkflowDescriptorFormatBean;
import com.atlassian.jira.web.session.currentusers.JiraUserSession;
import com.atlassian.plugin.ModuleDescriptorFactory;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.telberia.jira.plugins.extender.config.ExtenderConfiguration;
import com.telberia.jira.plugins.extender.tokens.model.Token;
import com.telberia.jira.plugins.extender.tokens.model.TokenContainer;
import com.telberia.jira.plugins.extender.workflows.model.clipboard.FunctionClipboard;
import com.telberia.jira.plugins.extender.workflows.model.library.FunctionLibraryContainer;
import com.telberia.jira.plugins.extender.workflows.model.template.FunctionTemplate;
import com.telberia.jira.plugins.extender.workflows.model.template.FunctionTemplateContainer;
import com.opensymphony.workflow.InvalidInputException;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.ConditionDescriptor;
import com.opensymphony.workflow.loader.FunctionDescriptor;
import com.opensymphony.workflow.loader.ValidatorDescriptor;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Named;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Response;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.ofbiz.core.entity.DelegatorInterface;
import org.ofbiz.core.entity.EntityExpr;
import org.ofbiz.core.entity.EntityOperator;
import org.ofbiz.core.entity.GenericValue;
import org.ofbiz.core.util.UtilMisc;

import webwork.action.ActionContext;

/**
 * Registered as a named bean and exported as a service, so other components can share one
 * instance. Its own fields are all final references set in the constructor.
 */
@ExportAsService({ToolsHelper.class})
@Named("toolsHelper")
public class ToolsHelper {

	// Most calls sit behind isDebugEnabled, so message strings are only built when debug logging
	// is on.
	@SuppressWarnings("unused")
	private final static Logger log = Logger.getLogger(ToolsHelper.class);

	// Built-in base services
	private final LicenseHelper licenseHelper;
	// These are fetched from ComponentAccessor in the constructor rather than injected, so they
	// are bound to whatever Jira returns when this bean is created.
	private final UserManager userManager;
	private final GroupManager groupManager;
	private final PluginAccessor pluginAccessor;
	private final ProjectManager projectManager;

	// Global variables
	private final ExtenderConfiguration extenderConfiguration;

	// Plugin base services
	private final ModuleDescriptorFactory moduleDescriptorFactory;
	// Injected; the getI18nHelper overloads use it to resolve locale strings and per-user locales.
	private final LocaleManager localeManager;
	
	// Other services
	private final GlobalPermissionManager globalPermissionManager;
	// Source of the version numbers read by jiraVersionIsGreaterThanOrEqualTo, which gates the
	// reflective paths and the classic transition view.
	private final BuildUtilsInfo buildUtilsInfo;
	// Supplies the configured character encoding through getStandardCharsets, which URL decoding
	// and request-body reading use.
	private final ApplicationProperties applicationProperties;
	// OfBiz entity delegator behind the getGenericValues* and project queries.
	private final DelegatorInterface delegatorInterface;

	// Only four collaborators arrive as arguments. The remaining services are resolved through
	// ComponentAccessor here, so ComponentAccessor must be able to return them when this bean is
	// constructed.
	public ToolsHelper(LicenseHelper licenseHelper, @JiraImport ModuleDescriptorFactory moduleDescriptorFactory, @JiraImport LocaleManager localeManager, ExtenderConfiguration extenderConfiguration) {

		// Inicialize basic services
		this.licenseHelper = licenseHelper;
		this.userManager = ComponentAccessor.getUserManager();
		this.groupManager = ComponentAccessor.getGroupManager();
		this.projectManager = ComponentAccessor.getProjectManager();

		// Plugin base services
		this.moduleDescriptorFactory = moduleDescriptorFactory;

		// Global variables
		this.extenderConfiguration = extenderConfiguration;

		// Other base services
		this.globalPermissionManager = ComponentAccessor.getGlobalPermissionManager();
		this.buildUtilsInfo = ComponentAccessor.getComponent(BuildUtilsInfo.class);
		this.delegatorInterface = ComponentAccessor.getComponent(DelegatorInterface.class);
		this.localeManager = localeManager;
		this.pluginAccessor = ComponentAccessor.getPluginAccessor();
		this.applicationProperties = ComponentAccessor.getApplicationProperties();

	}

	/**
	 * getObjectlist
	 */
	public List<GenericValue> getGenericValuesOr(String entityName, List<EntityExpr> entityExprs) {

		// Returns rows matching any of the expressions (logical OR). A null result or any
		// exception, logged at debug only, yields a new empty list, so callers never receive null.
		List<GenericValue> values;
		try {

			values = delegatorInterface.findByOr(entityName, entityExprs);
			if (values != null) {
				return values;
			}

		} catch (Exception e) {

			if (log.isDebugEnabled()) {
				log.debug("getEntityExpr:exception " + e.getMessage());
			}

		}

		return new ArrayList<GenericValue>();

	}

	/**
	 * getObjectlist
	 */
	public List<GenericValue> getGenericValuesAnd(String entityName, List<EntityExpr> entityExprs) {

		List<GenericValue> values;
		try {

			// Works like the OR variant, but every expression must match; null results and
			// failures again become an empty list.
			values = delegatorInterface.findByAnd(entityName, entityExprs);
			if (values != null) {

				return values;

			}

		} catch (Exception e) {

			if (log.isDebugEnabled()) {
				log.debug("getEntityExpr:exception " + e.getMessage());
			}

		}

		return new ArrayList<GenericValue>();

	}

	/**
	 * getGenericProjectsValuesOr
	 */
	public List<GenericValue> getGenericProjectsValuesOr(Set<Integer> projectIds) {

		if (log.isDebugEnabled()) {
			log.debug("projectIds : " + projectIds.size() + " - " + projectIds);
		}

		List<GenericValue> values = new ArrayList<GenericValue>();
		try {

			// Builds one "id IN projectIds" expression, so the whole set is fetched in a single
			// query; for example {10000, 10001} returns at most two Project rows.
			values = delegatorInterface.findByOr("Project", UtilMisc
					.toList(new EntityExpr("id", EntityOperator.IN, projectIds)));

			if (values != null) {

				if (log.isDebugEnabled()) {
					log.debug("values : " + values.size() + " - " + values);
				}

				return values;

			}

		} catch (Exception e) {

			if (log.isDebugEnabled()) {
				log.debug("getEntityExpr:exception " + e.getMessage());
			}

		}

		return new ArrayList<GenericValue>();

	}

	/**
	 * getObjectlist
	 */
	public List<GenericValue> getGenericValuesAnd(String entityName) {

		List<GenericValue> values;
		try {

			// findAll loads every row of the named entity with no filter; an error or a null
			// result becomes an empty list.
			values = delegatorInterface.findAll(entityName);
			if (values != null) {

				return values;

			}

		} catch (Exception e) {

			if (log.isDebugEnabled()) {
				log.debug("getEntityExpr:exception " + e.getMessage());
			}

		}

		return new ArrayList<GenericValue>();

	}

	/**
	 * getEntityExpr
	 */
	public EntityExpr getEntityExpr(String fieldName, EntityOperator operator, Object fieldValue) {
		// Lets callers build expressions to pass into getGenericValuesOr or getGenericValuesAnd
		// without constructing EntityExpr themselves.
		return new EntityExpr(fieldName, operator, fieldValue);
	}

	/**
	 * isLoggedInUser
	 */
	public boolean isLoggedInUser() {

		// True whenever the authentication context holds a user for the current request; anonymous
		// access gives false.
		if (ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser() != null) {

			return true;

		}
		return false;

	}

	/**
	 * decodeUrlParam
	 */
	public String decodeUrlParam(String param) {

		try {

			// Decodes with the encoding Jira is configured for rather than a fixed charset; for
			// example "a%20b+c" becomes "a b c". If the JVM does not support that encoding name,
			// the parameter comes back unchanged instead of failing.
			return URLDecoder.decode(param, getStandardCharsets());

		} catch (UnsupportedEncodingException e) {

			return param;

		}

	}

	/**
	 * getWorkflowDescriptorFormatBean
	 */
	public WorkflowDescriptorFormatBean getWorkflowDescriptorFormatBean() {
		// Creates a new bean on each call, wrapping the injected module descriptor factory.
		return new WorkflowDescriptorFormatBean(this.moduleDescriptorFactory);
	}

	/**
	 * getStandardCharsets
	 */
	public String getStandardCharsets() {

		// Returns the encoding as a name string, the form URLDecoder and IOUtils accept in this
		// class, not as a Charset object.
		return this.applicationProperties.getEncoding();
	}

	/**
	 * getSearchResults
	 */
	public List<Issue> getSearchResults(SearchResults<Issue> searchResults) {

		// Returns the issue list already held by the SearchResults; no search runs here.
		return searchResults.getResults();

	}

	/**
	 * getDuplicatesCacheTime
	 */
	public long getDuplicatesCacheTime() {
		// Integer division, so the result is 4 with no fractional part.
		return 240 / 60;
	}

	/**
	 * isPluginEnabled
	 */
	public boolean isPluginEnabled(String pluginKey) {

		// Fetches PluginAccessor on every call instead of using the field. An unknown or disabled
		// key gets null from getEnabledPlugin and so gives false.
		PluginAccessor pluginAccessor = ComponentAccessor.getComponent(PluginAccessor.class);
		if(pluginAccessor.getEnabledPlugin(pluginKey) != null) {

			return true;

		}
		return false;

	}

	/**
	 * getPluginVersion
	 */
	public String getPluginVersion(String pluginKey) {

		// Only enabled plugins are looked up, so the key must name an enabled plugin for the
		// version to be read.
		PluginAccessor pluginAccessor = ComponentAccessor.getComponent(PluginAccessor.class);
		Plugin plugin = pluginAccessor.getEnabledPlugin(pluginKey);
		return plugin.getPluginInformation().getVersion();

	}

	/**
	 * getLibraryMaxLimit
	 */
	public int getLibraryMaxLimit() {
		return 70;
	}

	/**
	 * isSystemAdministrator
	 */
	public boolean isSystemAdministrator() {

		// Checks the user of the current request; with nobody logged in, the overload receives
		// null and returns false.
		return isSystemAdministrator(ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser());

	}

	/**
	 * isJiraAdministrator
	 */
	public boolean isJiraAdministrator() {

		// Checks the current request's user; an anonymous caller reaches the overload as null and
		// gets false.
		return isJiraAdministrator(ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser());

	}

	/**
	 * getXrfsToken
	 */
	public String getXrfsToken() {
		// Defaults to the request-bound token rather than a free-standing generated one.
		return getXrfsToken(false);
	}

	/**
	 * getXrfsToken
	 */
	public String getXrfsToken(boolean generate) {

		// With generate true, a token is produced without any request. Otherwise it is derived
		// from the webwork ActionContext request, and an empty string is returned when no request
		// is bound to the current thread.
		XsrfTokenGenerator xsrfTokenGenerator = ComponentAccessor.getComponent(XsrfTokenGenerator.class);

		if (generate) {

			return xsrfTokenGenerator.generateToken();

		} else {

			HttpServletRequest request = ActionContext.getRequest();
			if (request != null) {

				return xsrfTokenGenerator.generateToken(request);

			}

		}

		return "";

	}

	/**
	 * shouldDisplayClassicTransitionView
	 */
	public boolean shouldDisplayClassicTransitionView(Project project) {

		if (log.isDebugEnabled()) {
			log.debug("project: " + ((project != null) ? project : "null"));
			log.debug("project.isArchived: " + ((project != null) ? ((project.isArchived()) + "") : "null"));
			log.debug("configuration: " + this.extenderConfiguration.getIssueViewOldTransitionProject());
			log.debug("license: " + isLicenseIsValid());
			log.debug("jiraVersion: " + jiraVersionIsGreaterThanOrEqualTo(9, 0));
		}

		// Every condition must hold: the configuration flag string is exactly "true", a project is
		// given and not archived, the license is valid, Jira is at least 9.0, and the configured
		// project list is null, empty or contains this project's key. An unset list therefore
		// enables the view for all projects; project ABC passes with a list containing ABC but not
		// with one holding only XYZ. The null and archived checks run first, so project.getKey is
		// never reached with null.
		return this.extenderConfiguration.getConfigurationIssueViewOldTransitionsConfiguration().equals("true") && project != null && !project.isArchived() && isLicenseIsValid()
				&& jiraVersionIsGreaterThanOrEqualTo(9, 0)
				&& (this.extenderConfiguration.getIssueViewOldTransitionProject() == null ||
					this.extenderConfiguration.getIssueViewOldTransitionProject().isEmpty() || this.extenderConfiguration.getIssueViewOldTransitionProject().contains(project.getKey()));

	}

	/**
	 * getJsonArray
	 */
	public ArrayList<String> getJsonArray(JSONObject jsonObject, String object) throws JSONException {

		log.debug("getJsonArray - jsonObject:'" + jsonObject.toString() + "' object:'" + object + "'");
		ArrayList<String> arrayStringJSON = new ArrayList<String>();
		// Parses the value by flattening its text form rather than walking a JSON array. Quotes,
		// apostrophes and square brackets are stripped, then the rest is split on commas. For
		// example ["a","b"] gives a and b, ["x"] gives one element, and [] strips to "" and
		// returns an empty list. Spaces after commas stay on the elements.
		String stringArray = jsonObject.get(object).toString().trim();
		stringArray = stringArray.replaceAll("\"", "").replaceAll("'", "").replaceAll("\\[", "").replaceAll("\\]", "");
		if (!stringArray.equals("")) {

			if (stringArray.contains(",")) {

				arrayStringJSON = new ArrayList<String>(Arrays.asList(stringArray.split(",")));

			} else {

				arrayStringJSON.add(stringArray);

			}

		}
		return arrayStringJSON;

	}

	/**
	 * isLicenseIsValid
	 */     
	public boolean isLicenseIsValid() {

		// A missing LicenseHelper counts as an invalid license instead of throwing.
		if (licenseHelper != null) {

			return licenseHelper.isLicenseIsValid();

		}
		return false;

	}

	/**
	 * getI18nHelper
	 */
	public I18nHelper getI18nHelper(String locale) {

		if (log.isDebugEnabled()) {

			log.debug("locale: " + locale);

		}

		Locale defaultLocale;
		// A non-empty locale string is resolved through LocaleManager; null or "" falls back to
		// the logged-in user's locale.
		if (locale != null && !locale.equals("")) {

			defaultLocale = localeManager.getLocale(locale);
		} else {

			defaultLocale = localeManager.getLocaleFor(ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser());

		}
		return ComponentAccessor.getComponent(CachingI18nFactory.class).getInstance(defaultLocale);

	}

	/**
	 * getI18nHelper
	 */
	public I18nHelper getI18nHelper(Locale locale) {

		if (log.isDebugEnabled()) {

			log.debug("locale: " + locale);

		}

		// Passes the Locale straight to the factory, with no null fallback, unlike the no-argument
		// overload.
		return ComponentAccessor.getComponent(CachingI18nFactory.class).getInstance(locale);

	}

	/**
	 * getI18nHelper
	 */
	public I18nHelper getI18nHelper() {

		// Uses the current user's locale and, only when LocaleManager returns null, the JVM
		// default locale.
		Locale locate = localeManager.getLocaleFor(ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser());
		if (locate == null)
			locate = Locale.getDefault();

		return ComponentAccessor.getComponent(CachingI18nFactory.class).getInstance(locate);

	}

	/**
	 * isDevelopmentIntegrationEnabled
	 */
	public boolean isDevelopmentIntegrationEnabled() {

		// Uses the PluginAccessor field and tests whether the plugin with this fixed key is
		// enabled.
		return pluginAccessor.getEnabledPlugin("com.atlassian.jira.plugins.jira-development-integration-plugin") != null;

	}

	/**
	 * getUserByName
	 */
	public com.atlassian.jira.user.ApplicationUser getUserByName(String userName) {

		// Looks up by username; an unknown name gives null, which userExist relies on.
		return this.userManager.getUserByName(userName);

	}

	/**
	 * getUserByKey
	 */
	public com.atlassian.jira.user.ApplicationUser getUserByKey(String userKey) {

		// Looks up by user key, which is separate from the username that getUserByName takes.
		return this.userManager.getUserByKey(userKey);

	}

	/**
	 * getUserById
	 */
	public com.atlassian.jira.user.ApplicationUser getUserById(long userKey) {

		// The Optional from UserManager is unwrapped to null when absent, so callers can use the
		// same null checks as the other lookups; the lookup runs twice when the user exists.
		if (this.userManager.getUserById(userKey).isPresent()) {

			return this.userManager.getUserById(userKey).get();

		}
		return null;

	}

	/**
	 * userExistByKey
	 */
	public boolean userExistByKey(String userKey) {

		// Resolves the key first, then reuses the null check in userExist.
		com.atlassian.jira.user.ApplicationUser applicationUser = this.userManager.getUserByKey(userKey);
		return userExist(applicationUser);

	}

	/**
	 * userExist
	 */
	public boolean userExist(String userName) {

		// Resolves the username first, then reuses the null check in the overload below.
		com.atlassian.jira.user.ApplicationUser applicationUser = this.userManager.getUserByName(userName);
		return userExist(applicationUser);

	}

	/**
	 * userExist
	 */
	public boolean userExist(com.atlassian.jira.user.ApplicationUser applicationUser) {

		// Existence here means only that the lookup returned a user; whether the account is active
		// is not checked.
		if (applicationUser != null) {

			return true;

		}
		return false;

	}

	/**
	 * groupExist
	 */
	public boolean groupExist(String groupName) {

		return this.groupManager.groupExists(groupName);

	}

	/**
	 * isUserInGroup
	 */
	public boolean isUserInGroup(String ApplicationUser, String groupName) {

		// The first argument is a username, resolved to a user before GroupManager is asked.
		return this.groupManager.isUserInGroup(getUserByName(ApplicationUser), groupName);

	}

	/**
	 * getGroup
	 */
	public Group getGroup(String groupName) {

		return this.groupManager.getGroup(groupName);

	}

	/**
	 * getProjectByKey
	 */
	public Project getProjectByKey(String projectKey) {

		// The key match ignores case, so "abc" finds project ABC.
		return this.projectManager.getProjectObjByKeyIgnoreCase(projectKey);

	}

	/**
	 * getProjectById
	 */
	public Project getProjectById(String projectId) {

		// The string is screened with isNumeric and then parsed as a long. For example "10000"
		// loads project 10000 and "abc" returns null at once. "1.5" passes isNumeric but fails
		// Long.parseLong, which is caught and also gives null.
		if (isNumeric(projectId)) {

			try {

				return this.projectManager.getProjectObj(Long.parseLong(projectId));

			} catch (NumberFormatException nfe) {

				return null;

			}

		}
		return null;

	}

	/**
	 * isNumeric
	 */
	public boolean isNumeric(String str) {

		try {

			// Accepts anything Double.parseDouble accepts, including decimals, exponents such as
			// "1e3" and "NaN", so true does not mean the text is an integer.
			Double.parseDouble(str);
			return true;

		} catch (NumberFormatException nfe) {

			return false;

		}

	}

	/**
	 * isDataCenterLicense
	 */
	public boolean isDataCenterLicense() {
		return this.licenseHelper.isDataCenterLicense();
	}

	/**
	 * jiraVersionIsGreaterThanOrEqualTo
	 */
	public boolean jiraVersionIsGreaterThanOrEqualTo(int numberOne, int numberTwo) {

		// Compares the major number, then the minor one: a higher major passes outright, and an
		// equal major needs a minor of at least numberTwo. Against (9, 0), versions 9.4 and 10.0
		// give true and 8.20 gives false; against (8, 1), 8.0 gives false. Further version parts
		// are ignored.
		if (this.buildUtilsInfo.getVersionNumbers()[0] > numberOne || (this.buildUtilsInfo.getVersionNumbers()[0] == numberOne && this.buildUtilsInfo.getVersionNumbers()[1] >= numberTwo)) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * returnErrorResponse
	 */
	public Response returnErrorResponse(String message) {

		// Every error helper below ends here. Each returns HTTP 500 with a one-entry map
		// {"message": text} whatever the error kind, so clients can tell the cases apart only by
		// the message.
		return Response.serverError().entity(Collections.singletonMap("message", message)).build();

	}

	/**
	 * permissionViolation
	 */
	public Response permissionViolation() {
		return returnErrorResponse("permission violation");
	}

	/**
	 * licenseIsInvalid
	 */
	public Response licenseIsInvalid() {
		return returnErrorResponse("license is not valid");
	}

	/**
	 * groupNotExist
	 */
	public Response groupNotExist(String groupName) {
		// For example groupNotExist("devs") produces the message "group 'devs' does not exist".
		return returnErrorResponse("group '" + groupName + "' does not exist");
	}

	/**
	 * portalPageNotExist
	 */
	public Response portalPageNotExist(Integer portalPageId) {
		return returnErrorResponse("dashboard with '" + portalPageId + "' id does not exist");
	}

	/**
	 * portletNotExist
	 */
	public Response portletNotExist(Integer portletId) {
		return returnErrorResponse("gadget with '" + portletId + "' id does not exist");
	}

	/**
	 * userNotFound
	 */
	public Response userNotFound(String userName) {
		return returnErrorResponse("user '" + userName + "' not found");
	}

	/**
	 * fieldRequired
	 */
	public Response fieldRequired(String fieldName) {
		return returnErrorResponse("field '" + fieldName + "' is required");
	}

	/**
	 * notFound
	 */
	public Response notFound(String elementName) {
		return returnErrorResponse("'" + elementName + "' not found");
	}

	/**
	 * notFound
	 */
	public Response notFound(String elementName, String elementId) {
		// For example notFound("issue", "ABC-1") gives "issue 'ABC-1' not found"; the one-argument
		// form quotes the whole name instead.
		return returnErrorResponse(elementName + " '" + elementId + "' not found");
	}

	/**
	 * notExist
	 */
	public Response notExist(String elementName) {
		return returnErrorResponse("'" + elementName + "' not exist");
	}

	/**
	* notExist
	*/
	public Response notExist(String elementName, String elementId) {
		return returnErrorResponse(elementName + " '" + elementId + "' not exist");
	}

	/**
	 * getDefaultOperatorIn
	 */
	public String getDefaultOperatorIn() {
		return "in";
	}

	/**
	 * getDefaultOperatorIssue
	 */
	public String getDefaultOperatorIssue() {
		return "issue";
	}

	/**
	 * isSystemAdministrator
	 */
	public boolean isSystemAdministrator(ApplicationUser appUser) {

		// Null users are rejected before the permission manager is asked; only the SYSTEM_ADMIN
		// global permission counts here.
		if (appUser == null) {
			log.debug("isSystemAdministrator equals null");
			return false;
		} else {
			return this.globalPermissionManager.hasPermission(GlobalPermissionKey.SYSTEM_ADMIN, appUser);
		}

	}

	/**
	 * isJiraAdministrator
	 */
	public boolean isJiraAdministrator(ApplicationUser appUser) {

		if (appUser == null) {

			log.debug("isAdministrator equals null");
			return false;

		} else {

			// ADMINISTER is checked first. Users without it still pass when they hold
			// SYSTEM_ADMIN, so system administrators also count as Jira administrators.
			if (this.globalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, appUser)) {

				return true;

			} else {

				log.debug("isAdministrator not in jira admins");
				return isSystemAdministrator(appUser);

			}

		}

	}

	/**
	 * extractWorkflowParams
	 */
	public String extractWorkflowParams(Map<String, Object> conditionParams, String paramName) {

		// Finds the matching key and joins its String[] value with commas; {"fields":
		// ["a","b","c"]} with "fields" gives "a,b,c". Values must be String arrays or the cast
		// throws. A missing key or null value leaves "", and because map keys are unique, at most
		// one entry contributes.
		String paramValue = "";
		String[] strings;
		for (Map.Entry<String, Object> entry : conditionParams.entrySet()) {

			if (entry.getKey().equals(paramName) && entry.getValue() != null) {

				strings = (String[]) entry.getValue();
				for (int i = 0; i < strings.length; i++) {

					paramValue += strings[i];
					if (i + 1 < strings.length) {
						paramValue += ",";
					}

				}

			}

		}

		return paramValue;

	}

	/**
	 * getWorkflowSingleValue
	 */
	public String getWorkflowSingleValue(AbstractDescriptor descriptor, String paramName) {

		// Reads a string argument from the args map of a condition, function or validator
		// descriptor. Any other descriptor type gives "", and an argument missing from the map
		// gives null.
		String value = "";
		if (descriptor instanceof ConditionDescriptor) {

			ConditionDescriptor conditionDescriptor = (ConditionDescriptor) descriptor;
			value = (String) conditionDescriptor.getArgs().get(paramName);

		} else if (descriptor instanceof FunctionDescriptor) {

			FunctionDescriptor functionDescriptor = (FunctionDescriptor) descriptor;
			value = (String) functionDescriptor.getArgs().get(paramName);

		} else if (descriptor instanceof ValidatorDescriptor) {

			ValidatorDescriptor functionDescriptor = (ValidatorDescriptor) descriptor;
			value = (String) functionDescriptor.getArgs().get(paramName);

		}
		return value;

	}

	/**
	 * validationHasAnyError
	 */
	public boolean validationHasAnyError(InvalidInputException errorsMap) {

		// True when either field-specific errors or generic errors are present.
		return errorsMap.getErrors().size() > 0 || errorsMap.getGenericErrors().size() > 0 ? true : false;

	}

	/**
	 * getMessage
	 */
	public List<Object> getMessage(String messageKey) {
		return this.extenderConfiguration.getMessage(messageKey);
	}

	/**
	 * getUserPropertyValue
	 */
	public String getUserPropertyValue(String key) {

		// Reads a property stored on the logged-in user's own record, with that user as the acting
		// user. Returns "" when nobody is logged in or no property exists for the key.
		String propertyValue = "";
		UserPropertyService userPropertyService = ComponentAccessor.getComponent(UserPropertyService.class);
		com.atlassian.jira.user.ApplicationUser applicationUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
		if (applicationUser != null) {

			EntityPropertyService.PropertyResult propertyResult = userPropertyService.getProperty(applicationUser, applicationUser.getId(), key);
			if (propertyResult != null && !propertyResult.getEntityProperty().isEmpty()) {

				propertyValue = ((EntityProperty) propertyResult.getEntityProperty().get()).getValue();

			}

		}

		if (log.isDebugEnabled()) {
			log.debug("propertyValue:" + propertyValue);
		}

		return propertyValue;

	}

	/**
	 * setMessage
	 */
	public void setMessage(String messageKey, List<String> messageArray) {
		this.extenderConfiguration.setMessage(messageKey, messageArray);
	}

	/**
	 * getChosenIssues
	 */
	public Collection<Issue> getChosenIssues(Issue issue, String issueToCheck) {

		// The mode text is compared case-insensitively. "parent" gives a one-element list holding
		// the parent of a sub-task, "sub-tasks" gives the issue's sub-tasks, and any other text
		// gives the issue itself. The first two modes return null rather than an empty list when
		// there is no parent or no sub-task, so callers must check for null.
		List<Issue> issueList = new ArrayList<>();
		if (issueToCheck.equalsIgnoreCase("parent")) {

			if (issue.isSubTask()) {

				issueList.add(issue.getParentObject());
				return issueList;

			}
			return null;

		} else if (issueToCheck.equalsIgnoreCase("sub-tasks")) {

			if (issue.getSubTaskObjects() != null && issue.getSubTaskObjects().size() > 0) {

				return issue.getSubTaskObjects();

			}
			return null;

		}

		issueList.add(issue);
		return issueList;

	}

	/**
	 * getFunctionTemplateFromStorage
	 */
	public FunctionTemplate getFunctionTemplateFromStorage(String storage) {

		// Loads a raw stored entry by storage name, casts it to String and parses it as a
		// FunctionTemplate; the method below handles empty content and failures.
		String content = (String) this.extenderConfiguration.getObjectFromStorage(storage);
		return getSingleTemplateFromStorage(content);

	}

	/**
	 * getSingleTemplateFromStorage
	 */
	public FunctionTemplate getSingleTemplateFromStorage(String storage) {

		try {

			// Null or empty input and any parse failure all give null, so an unreadable entry
			// looks the same as an absent one.
			if (storage == null || storage.equals(""))
				return null;

			return (FunctionTemplate) getUnmarshallerObject("FunctionTemplate").unmarshal(new StringReader(storage));

		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				log.debug("JAXBException " + e);
			}
		}

		return null;

	}

	/**
	 * getSingleTemplate
	 */
	public FunctionTemplate getSingleTemplate(String sufix) {

		try {

			log.debug("sufix : " + sufix);

			// Template content is stored per suffix; empty content and errors give null, as in
			// getSingleTemplateFromStorage.
			String content = this.extenderConfiguration.getTemplate(sufix);

			log.debug("content : " + content);

			if (content == null || content.equals(""))
				return null;

			return (FunctionTemplate) getUnmarshallerObject("FunctionTemplate").unmarshal(new StringReader(content));

		} catch (Exception e) {

			if (log.isDebugEnabled()) {

				log.debug("JAXBException " + e);

			}

		}

		return null;

	}

	/**
	 * getSavedTokens
	 */
	public TokenContainer getSavedTokens() {

		try {

			// No stored content gives a new empty container; parse errors are logged at debug and
			// also give an empty container at the end.
			String content = this.extenderConfiguration.getTokensContainer();
			if (content == null || content.equals("")) {

				return new TokenContainer();

			} else {

				TokenContainer tokenContainer = (TokenContainer) getUnmarshallerObject("TokenContainer").unmarshal(new StringReader(content));
				boolean migrate = false;

				ArrayList<Token> tokens = tokenContainer.getTokens();
				Token token;
				// Walks the tokens from the last one backwards and stops at the first token that
				// already has a user key, so only the trailing run of keyless tokens is migrated.
				// For example [A(key), B(no key), C(no key)] migrates C, then B, and stops at A; a
				// keyless token placed before a keyed one is left alone.
				for (int i = tokens.size() - 1; i >= 0; i--) {

					token = tokens.get(i);
					if (token.getUserKey() == null) {

						migrate = true;
						// set key based on user name

						log.warn("[TOKEN-MIGRATE-TO-KEY] --- START --- ");

						// An empty username gets key "", a username with no matching user gets the
						// literal key "not found", and otherwise the user's real key is set. All
						// three are non-null, so the same token is not migrated again on the next
						// load.
						if (token.getUser().equals("")) {

							log.warn("[TOKEN-MIGRATE-TO-KEY]   - user: " + token.getUser() + " set empty key");
							token.setUserKey("");

						} else if (!token.getUser().equals("")) {

							com.atlassian.jira.user.ApplicationUser applicationUser = getUserByName(token.getUser());
							if (applicationUser == null) {

								log.warn("[TOKEN-MIGRATE-TO-KEY]   - user: " + token.getUser() + " not found");
								token.setUserKey("not found");

							} else {

								log.warn("[TOKEN-MIGRATE-TO-KEY]   - user: " + token.getUser() + " set key: " + applicationUser.getKey());
								token.setUserKey(applicationUser.getKey());

							}

						}

					} else
						break;

				}

				// Migrated tokens are written back through saveTokens before the container is
				// returned, so the stored XML gains the keys.
				if (migrate) {

					log.warn("[TOKEN-MIGRATE-TO-KEY] save migrated tokens into tokenContainer");
					for (Token token2 : tokenContainer.getTokens()) {
						log.warn("[TOKEN-MIGRATE-TO-KEY] saved token for token.getUser(): " + token2.getUser() + " :: token.getUserKey(): " + token2.getUserKey());
					}
					saveTokens(tokenContainer);
					log.warn("[TOKEN-MIGRATE-TO-KEY] --- DONE --- ");

				}

				return tokenContainer;

			}

		} catch (Exception e) {

			if (log.isDebugEnabled()) {

				log.debug("JAXBException " + e);

			}

		}

		return new TokenContainer();

	}

	/**
	 * getSavedTemplates
	 */
	public FunctionTemplateContainer getSavedTemplates() {

		try {

			// Empty storage gives a new container. Unlike the token, library and clipboard
			// loaders, a parse failure here is logged at error level and rethrown as
			// IllegalStateException, so a read failure cannot be taken for having no templates.
			String content = this.extenderConfiguration.getTemplatesContainer();
			if (content == null || content.equals("")) {

				return new FunctionTemplateContainer();
			}

			return (FunctionTemplateContainer) getUnmarshallerObject("FunctionTemplateContainer").unmarshal(new StringReader(content));

		} catch (Exception e) {
			log.error("JAXBException " + e, e);
			throw new IllegalStateException("Stored templates could not be read", e);
		}

	}

	/**
	 * getSavedLibraries
	 */
	public FunctionLibraryContainer getSavedLibraries() {

		try {

			// Empty storage and parse failures both give a new empty library container.
			String content = this.extenderConfiguration.getLibrariesContainer();
			if (content == null || content.equals("")) {

				return new FunctionLibraryContainer();
			}

			return (FunctionLibraryContainer) getUnmarshallerObject("FunctionLibraryContainer").unmarshal(new StringReader(content));

		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				log.debug("JAXBException " + e);
			}
		}

		return new FunctionLibraryContainer();

	}

	/**
	 * getSavedWorkflowTransitionClipboard
	 */
	public FunctionClipboard getSavedWorkflowTransitionClipboard() {

		// The transition clipboard entry is parsed through getFunctionClipboardObject; it is null
		// when absent or unreadable.
		String content = (String) this.extenderConfiguration.getWorkflowTransitionFromClipboard();
		return getFunctionClipboardObject(content);

	}

	/**
	 * getSavedFunctionClipboard
	 */
	public FunctionClipboard getSavedFunctionClipboard(String type) {

		// Each clipboard type has its own stored entry; this one is parsed the same way as the
		// transition clipboard.
		String content = (String) this.extenderConfiguration.getWorkflowFunctionFromClipboard(type);
		return getFunctionClipboardObject(content);

	}

	/**
	 * getFunctionClipboardFromStorage
	 */
	public FunctionClipboard getFunctionClipboardFromStorage(String storage) {

		// Reads a named storage entry instead of a clipboard slot, with the same parsing and null
		// handling.
		String content = (String) this.extenderConfiguration.getObjectFromStorage(storage);
		return getFunctionClipboardObject(content);

	}

	/**
	 * getFunctionClipboardObject
	 */
	private FunctionClipboard getFunctionClipboardObject(String content) {

		try {

			// Shared parser for the three clipboard loaders; empty content or any parse failure
			// gives null.
			if (content == null || content.equals(""))
				return null;

			return (FunctionClipboard) getUnmarshallerObject("FunctionClipboard").unmarshal(new StringReader(content));

		} catch (Exception e) {

			if (log.isDebugEnabled()) {

				log.debug("JAXBException " + e);

			}

		}

		return null;

	}

	/**
	 * getVendors
	 */
	public Map<String, String> getVendors() {
		// Defaults to names that include the vendor.
		return getVendors(true);
	}

	/**
	 * getVendors
	 */
	public Map<String, String> getVendors(boolean fullVendorInformation) {
		// Covers conditions, validators and post-functions together, keyed and sorted by plugin
		// key.
		return new TreeMap<String, String>(getVendorsFunctions(fullVendorInformation, "all"));
	}

	/**
	 * getVendorsFunctions
	 */
	public Map<String, String> getVendorsFunctions(boolean fullVendorInformation, String functionType) {

		// Function types match case-insensitively: "conditions", "validators", "postFunctions" or
		// "all". Any other value gives an empty map. Each group adds to the same map, so a plugin
		// that provides several kinds still appears once.
		PluginAccessor pluginAccessor = ComponentAccessor.getComponent(PluginAccessor.class);
		Map<String, String> vendors = new HashMap<String, String>();
		if (functionType.equalsIgnoreCase("conditions") || functionType.equalsIgnoreCase("all")) {

			vendors = getWorkflowFunctions(pluginAccessor.getEnabledModuleDescriptorsByClass(WorkflowConditionModuleDescriptor.class), fullVendorInformation, vendors);

		}

		if (functionType.equalsIgnoreCase("validators") || functionType.equalsIgnoreCase("all")) {

			vendors = getWorkflowFunctions(pluginAccessor.getEnabledModuleDescriptorsByClass(WorkflowValidatorModuleDescriptor.class), fullVendorInformation, vendors);

		}

		if (functionType.equalsIgnoreCase("postFunctions") || functionType.equalsIgnoreCase("all")) {

			vendors = getWorkflowFunctions(pluginAccessor.getEnabledModuleDescriptorsByClass(WorkflowFunctionModuleDescriptor.class), fullVendorInformation, vendors);

		}
		// The TreeMap orders the entries by plugin key.
		return new TreeMap<String, String>(vendors);

	}

	/**
	 * getWorkflowFunctions
	 */
	private <T> Map<String, String> getWorkflowFunctions(List<T> moduleDescriptors, boolean fullVendorInformation, Map<String, String> vendors) {

		String pluginName;
		Plugin plugin;
		// Each descriptor contributes its owning plugin. With full information the value reads
		// "Name (Vendor: VendorName)", otherwise just the plugin name. A key already present keeps
		// its first value, so later descriptors of the same plugin change nothing, and descriptors
		// of other classes are skipped.
		for (Object object : moduleDescriptors) {

			if (object instanceof WorkflowFunctionModuleDescriptor) {

				WorkflowFunctionModuleDescriptor wfmd = (WorkflowFunctionModuleDescriptor) object;
				plugin = wfmd.getPlugin();
				pluginName = fullVendorInformation ? (plugin.getName() + " (Vendor: " + plugin.getPluginInformation().getVendorName() + ")") : plugin.getName();
				if (vendors.get(plugin.getKey()) == null)
					vendors.put(plugin.getKey(), pluginName);

			} else if (object instanceof WorkflowConditionModuleDescriptor) {

				WorkflowConditionModuleDescriptor wcmd = (WorkflowConditionModuleDescriptor) object;
				plugin = wcmd.getPlugin();
				pluginName = fullVendorInformation ? (plugin.getName() + " (Vendor: " + plugin.getPluginInformation().getVendorName() + ")") : plugin.getName();
				if (vendors.get(plugin.getKey()) == null)
					vendors.put(plugin.getKey(), pluginName);

			} else if (object instanceof WorkflowValidatorModuleDescriptor) {

				WorkflowValidatorModuleDescriptor wvmd = (WorkflowValidatorModuleDescriptor) object;
				plugin = wvmd.getPlugin();
				pluginName = fullVendorInformation ? (plugin.getName() + " (Vendor: " + plugin.getPluginInformation().getVendorName() + ")") : plugin.getName();
				if (vendors.get(plugin.getKey()) == null)
					vendors.put(plugin.getKey(), pluginName);

			}

		}
		return vendors;

	}

	// The reduce always keeps the left operand, so the result is the first element in the
	// collection's iteration order; an empty collection gives null.
	public Object getFirstElementFromCollection(Collection collection) {
		return collection.stream().reduce((first, second) -> {
			return first;
		}).orElse(null);
	}

	// The reduce always keeps the right operand, so the result is the last element in iteration
	// order; for collections without a defined order, that order is whatever the collection
	// iterates in.
	public Object getLastElementFromCollection(Collection collection) {
		return collection.stream().reduce((first, second) -> {
			return second;
		}).orElse(null);
	}

	/**
	 * deleteSingleTemplate
	 */
	public void deleteSingleTemplate(String sufix) {

		// A null suffix is ignored without any error.
		if (sufix != null) {

			this.extenderConfiguration.deleteTemplate(sufix);

		}

	}

	/**
	 * trySaveSingleTemplate
	 */
	public String trySaveSingleTemplate(boolean saveFunction, FunctionTemplate functionTemplate, String sufix) {

		// Serializes to XML first. If that fails, nothing is saved and null is returned; otherwise
		// the configuration's return value is passed through.
		String content = getJaxbContentString(functionTemplate);
		if (content != null) {

			return this.extenderConfiguration.trySaveTemplateAndReturn(saveFunction, content, sufix);

		}
		return null;

	}

	/**
	 * saveTemplates
	 */
	public void saveTemplates(FunctionTemplateContainer functionTemplateContainer) {

		// Stored under the "templates" container name; a serialization failure skips the write.
		String content = getJaxbContentString(functionTemplateContainer);
		if (content != null) {

			this.extenderConfiguration.saveContainer(content, "templates");

		}

	}

	/**
	 * saveFunctionLibraryContainer
	 */
	public void saveFunctionLibraryContainer(FunctionLibraryContainer functionLibraryContainer) {

		// A serialization failure skips the write, so the previously stored library stays in
		// place.
		String content = getJaxbContentString(functionLibraryContainer);
		if (content != null) {

			this.extenderConfiguration.saveLibraryContainer(content);

		}

	}

	/**
	 * saveTokens
	 */
	public void saveTokens(TokenContainer tokenContainer) {

		// Stored under the "tokens" container name; getSavedTokens also calls this after migrating
		// keys.
		String content = getJaxbContentString(tokenContainer);
		if (content != null) {

			this.extenderConfiguration.saveContainer(content, "tokens");

		}

	}

	/**
	 * saveFunctionClipboard
	 */
	public void saveFunctionClipboard(FunctionClipboard functionClipboard, String type) {

		// Each clipboard type is saved into its own slot; a serialization failure skips the write.
		String content = getJaxbContentString(functionClipboard);
		if (content != null) {

			this.extenderConfiguration.saveWorkflowFunctionToClipboard(type, content);

		}

	}

	/**
	 * trySaveFunctionClipboardAndReturn
	 */
	public String trySaveFunctionClipboardAndReturn(boolean saveFunction, FunctionClipboard functionClipboard, String type) {

		// Same try-save pattern as the template save: null when serialization fails, otherwise the
		// configuration's result.
		String content = getJaxbContentString(functionClipboard);
		if (content != null) {

			return this.extenderConfiguration.trySaveWorkflowFunctionToClipboardAndReturn(saveFunction, type, content);

		}
		return null;

	}

	/**
	 * trySaveWorkflowPropertiesAndReturn
	 */
	public String trySaveWorkflowPropertiesAndReturn(boolean saveFunction, String transformedProperties) {

		if (log.isDebugEnabled()) {

			log.debug("content to save: " + transformedProperties);

		}

		// Stored as the "properties" clipboard type without XML serialization; an empty string
		// stores nothing and returns null.
		if (!transformedProperties.equals("")) {

			return this.extenderConfiguration.trySaveWorkflowFunctionToClipboardAndReturn(saveFunction, "properties", transformedProperties);

		}
		return null;

	}

	/**
	 * trySaveWorkflowTransitionFunctionToClipboardAndReturn
	 */
	public String trySaveWorkflowTransitionFunctionToClipboardAndReturn(FunctionClipboard functionClipboard) {

		// Serializes the clipboard, then stores it in the single transition slot; null when
		// serialization fails.
		String content = getJaxbContentString(functionClipboard);
		if (content != null) {

			return this.extenderConfiguration.trySaveWorkflowTransitionFunctionToClipboardAndReturn(content);

		}
		return null;

	}

	/**
	 * encrypt
	 */
	public String encrypt(String valueToEnc) {
		// Delegates to a static LicenseHelper routine, so no instance state is involved.
		return LicenseHelper.encrypt(valueToEnc);
	}

	/**
	 * decrypt
	 */
	public String decrypt(String encryptedValue) {
		return LicenseHelper.decrypt(encryptedValue);
	}

	/**
	 * getPluginDataKey
	 */
	public String getPluginDataKey() {
		// Fixed application property key that isPluginRemoved reads.
		return "com.atlassian.analytics.epm.client.configuration";
	}

	/**
	 * getPluginRemovedText
	 */
	public String getPluginRemovedText() {

		// Returns the warning markup only when isPluginRemoved is false; when it is true the
		// result is an empty string.
		return (!isPluginRemoved())
				? "<div class=\"aui-message aui-message-warning\">You are using the <b>Extender for Jira</b> trial license, you can get a commercial license at <a target='_blank' href='https://marketplace.atlassian.com/1217643'>Atlassian Marketplace</a></div>"
				: "";

	}

	/**
	 * getPluginData
	 */
	public PluginLicense getPluginData() {
		return this.licenseHelper.getPluginData();
	}

	/**
	 * isPluginRemoved
	 */
	public boolean isPluginRemoved() {

		// Order matters. The sensitive-customer check returns false before any license check; a
		// valid, non-evaluation license then gives true; only after that is the stored application
		// text consulted.
		if (this.licenseHelper.isSensitiveCustomer()) {
			return false;
		}

		if (log.isDebugEnabled()) {
			log.debug("this.licenseHelper.isLicenseIsValid(): " + this.licenseHelper.isLicenseIsValid());
			log.debug("this.licenseHelper.isAtlassianLicenseIsEvaluation(): " + this.licenseHelper.isAtlassianLicenseIsEvaluation());
		}

		if (this.licenseHelper.isLicenseIsValid() && !this.licenseHelper.isAtlassianLicenseIsEvaluation()) {
			return true;
		}
		ApplicationProperties applicationProperties = ComponentAccessor.getApplicationProperties();
		// For example "a b c d e f" splits into six parts and gives false, while "a b c" gives
		// true.
		String text = applicationProperties.getText(getPluginDataKey());
		// stored plugin data needs at least six space separated parts
		if (text == null || text.equals("") || text.split(" ").length < 6) {
			return true;
		}
		return false;

	}

	/**
	 * getLocalSha256
	 */
	public String getLocalSha256() {
		// Hashes the raw license text of the PluginLicense from the license helper.
		return getShaString(getPluginData().getRawLicense());
	}

	/**
	 * getShaString
	 */
	public String getShaString(String input) {

		// Takes the SHA-256 digest of the UTF-8 bytes and Base64-encodes it, so the 32-byte digest
		// always becomes 44 characters. The placeholder result remains only if the JVM lacks
		// SHA-256.
		String result = "sha256error";

		try {

			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			byte[] hash = digest.digest(input.getBytes(StandardCharsets.UTF_8));
			result = encodedByteBase64(hash);

		} catch (NoSuchAlgorithmException e) {
		}

		return result;

	}

	/**
	 * encodedByteBase64
	 */
	public String encodedByteBase64(byte[] hash) {

		return Base64.getEncoder().encodeToString(hash);

	}

	/**
	 * encodedStringBase64
	 */
	public String encodedStringBase64(String input) {
		// Encodes with the platform default charset through getBytes with no argument, unlike the
		// UTF-8 used for hashing; decodeStringBase64 uses the same default, so the two round-trip
		// on one JVM. For example "abc" encodes to "YWJj".
		return Base64.getEncoder().encodeToString(input.getBytes());
	}

	/**
	 * decodeStringBase64
	 */
	public String decodeStringBase64(String input) {
		// Invalid Base64 input makes the decoder throw IllegalArgumentException.
		return new String(Base64.getDecoder().decode(input));
	}

	/**
	 * getJaxbContentString
	 */
	public String getJaxbContentString(Object object) {

		String content = null;
		try {

			// Picks a JAXB context by the object's runtime class and builds a fresh context on
			// each call. An object of any other type leaves the context null; the resulting
			// exception is caught and logged at debug and null is returned, which the save methods
			// treat as "write nothing".
			JAXBContext jaxbContext = null;
			if (object instanceof TokenContainer) {

				jaxbContext = JAXBContext.newInstance(TokenContainer.class);

			} else if (object instanceof FunctionTemplateContainer) {

				jaxbContext = JAXBContext.newInstance(FunctionTemplateContainer.class);

			} else if (object instanceof FunctionTemplate) {

				jaxbContext = JAXBContext.newInstance(FunctionTemplate.class);

			} else if (object instanceof FunctionClipboard) {

				jaxbContext = JAXBContext.newInstance(FunctionClipboard.class);

			} else if (object instanceof FunctionLibraryContainer) {

				jaxbContext = JAXBContext.newInstance(FunctionLibraryContainer.class);

			}

			Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
			// Formatted output yields indented XML, which is the text passed on to configuration
			// storage.
			jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);

			StringWriter stringWriter = new StringWriter();
			jaxbMarshaller.marshal(object, stringWriter);
			content = stringWriter.toString();

			if (log.isDebugEnabled()) {

				log.debug("content " + content);

			}

		} catch (Exception e) {

			if (log.isDebugEnabled()) {

				log.debug("JAXBException " + e);

			}

		}

		return content;

	}

	/**
	 * redirectToPage
	 */
	public void redirectToPage(HttpServletResponse response, String page) throws IOException {
		response.sendRedirect(page);
	}

	/**
	 * redirectToPage
	 */
	public void redirectToPage(HttpServletRequest request, HttpServletResponse response, String defaultParams) throws IOException {
		// defaultParams is appended directly to the full current URL, including any query string,
		// so the caller supplies the separator, such as "&tab=1" or "?tab=1".
		response.sendRedirect(getUri(request).toASCIIString() + defaultParams);
	}

	/**
	 * redirectToLogin
	 */
	public void redirectToLogin(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// Redirects to the login page under the configured base URL, passing the URL-encoded
		// current URL with its query as os_destination. A request to /x?id=5 therefore goes to
		// baseUrl/login.jsp?os_destination= followed by the encoded full URL.
		String baseUrl = ComponentAccessor.getApplicationProperties().getString("jira.baseurl");
		String osDestination = JiraUrlCodec.encode(getUri(request).toString());

		if (log.isDebugEnabled()) {
			log.debug("baseUrl: " + baseUrl);
			log.debug("osDestination: " + osDestination);
			log.debug("toASCIIString: " + URI.create(baseUrl + "/login.jsp?os_destination=" + osDestination).toASCIIString());
		}

		response.sendRedirect(URI.create(baseUrl + "/login.jsp?os_destination=" + osDestination).toASCIIString());

	}

	/**
	 * getUri
	 */
	private URI getUri(HttpServletRequest request) {

		// Rebuilds the full request URL, since getRequestURL leaves out the query string;
		// URI.create throws IllegalArgumentException if the result is not a valid URI.
		StringBuffer builder = request.getRequestURL();
		if (request.getQueryString() != null) {

			builder.append("?");
			builder.append(request.getQueryString());

		}

		return URI.create(builder.toString());

	}

	/**
	 * getUnmarshallerObject
	 */
	private Unmarshaller getUnmarshallerObject(String className) {

		try {

			JAXBContext jaxbContext = null;
			// Names are matched by substring, so the order matters: "FunctionTemplateContainer"
			// must be tested before "FunctionTemplate", or the container name would match the
			// single-template branch. An unmatched name leaves the context null; the exception is
			// caught and null is returned.
			if (className.contains("TokenContainer")) {

				jaxbContext = JAXBContext.newInstance(TokenContainer.class);

			} else if (className.contains("FunctionTemplateContainer")) {

				jaxbContext = JAXBContext.newInstance(FunctionTemplateContainer.class);

			} else if (className.contains("FunctionTemplate")) {

				jaxbContext = JAXBContext.newInstance(FunctionTemplate.class);

			} else if (className.contains("FunctionClipboard")) {

				jaxbContext = JAXBContext.newInstance(FunctionClipboard.class);

			} else if (className.contains("FunctionLibraryContainer")) {

				jaxbContext = JAXBContext.newInstance(FunctionLibraryContainer.class);

			}
			return jaxbContext.createUnmarshaller();

		} catch (Exception e) {

			if (log.isDebugEnabled()) {

				log.debug("JAXBException " + e);

			}

		}

		return null;

	}

	/**
	 * getPluginData
	 */
	public String[] getPluginData(String dataToSplit) {

		// Splits on the "@@" separator, so "a@@b@@c" gives three parts; null or "" gives an empty
		// array, and String.split drops trailing empty parts.
		if (dataToSplit == null || dataToSplit.equals(""))
			return new String[0];

		return dataToSplit.split("@@");

	}

	/**
	 * getIpAddress
	 */
	public String getIpAddress() {

		// Tries three sources in order: the address recorded on the JiraUserSession component, the
		// remote address of the request ExecutingHttpRequest holds for this thread, and the local
		// host's own address. Each failure falls through to the next; if all three fail, the
		// result is "Unknown".
		String ipAddress = "Unknown";
		JiraUserSession jiraUserSession = ComponentAccessor.getComponent(JiraUserSession.class);
		try {

			ipAddress = jiraUserSession.getIpAddress();

		} catch (Exception ex1) {

			log.debug("JiraUserSession NULL " + ex1.getMessage());
			try {

				ipAddress = ExecutingHttpRequest.get().getRemoteAddr();

			} catch (Exception ex2) {

				log.debug("ExecutingHttpRequest NULL " + ex2.getMessage());
				try {

					ipAddress = InetAddress.getLocalHost().getHostAddress();

				} catch (Exception ex3) {

					log.debug("InetAddress " + ex3.getMessage());

				}

			}

		}

		return ipAddress;

	}

	/**
	 * getJqlFilterPermissions
	 */
	public Map<String, Object> getJqlFilterPermissions(SearchRequest searchRequest) {

		Map<String, Object> returnMap = new HashMap<String, Object>();
		// Flattens the filter's share permissions into plain maps: one map per permission with its
		// id, both params, the share type's name and its edit and view flags, plus four summary
		// flags for the whole set.
		SharedEntity.SharePermissions sharePermissions = searchRequest.getPermissions();
		Map<String, Object> map;
		ArrayList<Map<String, Object>> portalPagePermission = new ArrayList<Map<String, Object>>();

		for (SharePermission sharePermission : sharePermissions.getPermissionSet()) {

			map = new HashMap<String, Object>();
			map.put("id", sharePermission.getId());
			map.put("param1", sharePermission.getParam1());
			map.put("param2", sharePermission.getParam2());
			map.put("type", sharePermission.getType().get());
			map.put("hasEditRights", sharePermission.isEdit());
			map.put("hasViewRights", sharePermission.isView());

			portalPagePermission.add(map);

		}

		returnMap.put("permissionsMap", portalPagePermission);
		returnMap.put("isAuthenticated", sharePermissions.isAuthenticated());
		returnMap.put("isEmpty", sharePermissions.isEmpty());
		returnMap.put("isGlobal", sharePermissions.isGlobal());
		returnMap.put("isPrivate", sharePermissions.isPrivate());

		return returnMap;

	}

	/**
	 * getClientIpAddress
	 */
	public String getClientIpAddress(HttpServletRequest request) {

		// Headers are checked in the listed order, and the first value that is neither empty nor
		// "unknown" in any case wins; a header holding a comma-separated chain is returned whole.
		// If none is set, the request's remote address is used.
		String[] IP_HEADER_CANDIDATES = { "X-Forwarded-For", "Proxy-Client-IP", "WL-Proxy-Client-IP", "HTTP_X_FORWARDED_FOR", "HTTP_X_FORWARDED", "HTTP_X_CLUSTER_CLIENT_IP", "HTTP_CLIENT_IP",
				"HTTP_FORWARDED_FOR", "HTTP_FORWARDED", "HTTP_VIA", "REMOTE_ADDR" };
		String ip;
		for (String header : IP_HEADER_CANDIDATES) {

			ip = request.getHeader(header);
			if (log.isDebugEnabled()) {

				log.debug("header:" + header);

			}

			if (ip != null && ip.length() != 0 && !"unknown".equalsIgnoreCase(ip)) {

				return ip;

			}

		}

		return request.getRemoteAddr();

	}

	/**
	 * easyEscapeHtml
	 */
	public String easyEscapeHtml(String text) {
		// Only angle brackets are replaced: "<b>" becomes "&lt;b&gt;", while ampersands and quotes
		// pass through unchanged.
		return text.replaceAll("<", "&lt;").replaceAll(">", "&gt;");
	}

	/**
	 * removeJavaScriptTag
	 */
	public String removeJavaScriptTag(String text) {

		// Detection runs on a lowercased copy in which &lt; and &gt; are turned back into
		// brackets, so both raw and entity-encoded forms are found. The replacements then act on
		// the original text, using case-insensitive character classes.
		String tempString = text.replaceAll("&lt;", "<").replaceAll("&gt;", ">").toLowerCase();
		if (log.isDebugEnabled()) {

			log.debug("IN " + text);

		}

		if (tempString.contains("<script")) {

			if (log.isDebugEnabled()) {

				log.debug("REPLACE <script");

			}

			// Opening tags become the start of an HTML comment. Trace: "<SCRIPT>x</script>"
			// becomes "<!-- script>x</script>" here, then "<!-- script>x</script -->" after the
			// closing-tag step below.
			text = text.replaceAll("<[Ss][Cc][Rr][Ii][Pp][Tt]", "<!-- script");
			text = text.replaceAll("&lt;[Ss][Cc][Rr][Ii][Pp][Tt]", "<!-- script");

		}

		if (tempString.contains("/script>")) {

			if (log.isDebugEnabled()) {

				log.debug("REPLACE /script>");

			}

			text = text.replaceAll("/[Ss][Cc][Rr][Ii][Pp][Tt]>", "/script -->");
			text = text.replaceAll("/[Ss][Cc][Rr][Ii][Pp][Tt]&gt;", "/script -->");

		}

		if (tempString.contains("javascript:")) {

			if (log.isDebugEnabled()) {

				log.debug("REPLACE javascript:");

			}

			// The scheme prefix is removed in any letter case, so "JavaScript:alert(1)" becomes
			// "alert(1)".
			text = text.replaceAll("[Jj][Aa][Vv][Aa][Ss][Cc][Rr][Ii][Pp][Tt]:", "");

		}

		if (log.isDebugEnabled()) {

			log.debug("OUT " + text);

		}

		return text;

	}

	/**
	 * encodeURIComponent
	 */
	public String encodeURIComponent(String value) {

		String temp = value;
		try {

			// URLEncoder uses form encoding, so a space becomes "+" rather than "%20"; "a b&c"
			// becomes "a+b%26c". If the exception is thrown, the input is returned unchanged.
			temp = URLEncoder.encode(value, StandardCharsets.UTF_8.toString());

		} catch (UnsupportedEncodingException e) {

		}

		return temp;

	}

	/**
	 * getJsonBodyForAuditRecord
	 */
	public String getJsonBodyForAuditRecord(RequestWrapper httpRequest) {

		// Builds one audit text from the query string and the request body: query "a=1" with body
		// "{}" gives "?a=1; {}". With only one of them present no separator is added, and with
		// neither the result is "". A failed body read is ignored and treated as an empty body.
		String queryString = (httpRequest.getQueryString() != null && !(httpRequest.getQueryString()).equals("")) ? ("?" + httpRequest.getQueryString()) : "";
		String content = "";
		String jsonBody;

		try {

			content = IOUtils.toString(httpRequest.getInputStream(), getStandardCharsets());
			if (content == null)
				content = "";

		} catch (Exception e) {

		}

		jsonBody = "";
		if (!queryString.equals("")) {
			jsonBody += queryString;
		}
		if (!content.equals("")) {

			if (!jsonBody.equals(""))
				jsonBody += "; ";
			jsonBody += content;

		}

		return jsonBody;

	}

	/**
	 * getIssuePanelSortOrder
	 */
	public String getIssuePanelSortOrder(Object actionsRequest) {

		Method methodBatching;
		Method fetchMode;
		Object batching;

		try {

			// From Jira 9.0 the order comes reflectively from
			// actionsRequest.batching().fetchMode(), converted to its string form, so those types
			// are never referenced directly.
			if (jiraVersionIsGreaterThanOrEqualTo(9, 0)) {

				methodBatching = actionsRequest.getClass().getMethod("batching");
				batching = methodBatching.invoke(actionsRequest);
				fetchMode = batching.getClass().getMethod("fetchMode");
				return fetchMode.invoke(batching) + "";

			} else {

				VelocityRequestContextFactory velocityRequestContextFactory = ComponentAccessor.getComponent(VelocityRequestContextFactory.class);
				VelocityRequestContext velocityRequestContext = velocityRequestContextFactory.getJiraVelocityRequestContext();

				// actionOrder request parameter
				String actionOrder = velocityRequestContext.getRequestParameter("actionOrder");
				// Before 9.0, a request parameter actionOrder of "desc" is checked first, then the
				// session attribute; both compare case-insensitively, and anything else gives
				// "FROM_OLDEST". Any exception on either path, such as a missing method, returns
				// "FROM_NEWER".
				if (StringUtils.isNotBlank(actionOrder) && actionOrder.equalsIgnoreCase("desc")) {

					return "FROM_NEWER";

				}

				// jira.issue.action.order
				actionOrder = (String) velocityRequestContext.getSession().getAttribute("jira.issue.action.order");
				if (StringUtils.isNotBlank(actionOrder) && actionOrder.equalsIgnoreCase("desc")) {

					return "FROM_NEWER";

				}

				return "FROM_OLDEST";

			}

		} catch (Exception e) {

			// return default
			return "FROM_NEWER";

		}

	}

	/**
	 * componentIsArchived
	 */
	public boolean componentIsArchived(Object projectComponent) {

		Method isArchived;

		try {

			// isArchived is called reflectively only on Jira 8.1 or later; earlier versions and
			// any reflection failure report the component as not archived.
			if (jiraVersionIsGreaterThanOrEqualTo(8, 1)) {

				isArchived = projectComponent.getClass().getMethod("isArchived");
				return (Boolean) isArchived.invoke(projectComponent);

			} else {

				return false;

			}

		} catch (Exception e) {

			return false;

		}

	}

	/**
	 * getAllInactiveUsers
	 */
	public List<com.atlassian.jira.user.ApplicationUser> getAllInactiveUsers() {

		if (log.isDebugEnabled()) {

			log.debug("inactiveUsers : starting downloading users");

		}

		// The search asks only for inactive users, allows the empty query so "" matches everyone,
		// skips permission checks and caps the result at limitUser entries.
		int limitUser = 1000000;

		// Create UserSearchParams with all required parameters
		UserSearchParams userSearchParams = UserSearchParams.builder()
				.includeActive(false)
				.includeInactive(true)
				.allowEmptyQuery(true)
				.maxResults(limitUser)
				.ignorePermissionCheck(true)
				.build();

		// Find users matching the parameters
		UserSearchService userSearchService = ComponentAccessor
				.getComponent(UserSearchService.class);
		List<ApplicationUser> inactiveUsers = userSearchService.findUsers("", userSearchParams);

		if (log.isDebugEnabled()) {

			log.debug("inactiveUsers : completed " + inactiveUsers.size());

		}

		return inactiveUsers;

	}

	/**
	 * addAuditRecord
	 */
	public void addAuditRecord(String summary, com.atlassian.jira.user.ApplicationUser applicationUser, String ipAddress, String eventSource, com.atlassian.jira.user.ApplicationUser applicationAffectedUser, String changeValueName, String jsonBody) {
		// The public entry point always allows one retry.
		addAuditRecord(summary, applicationUser, ipAddress, eventSource, applicationAffectedUser, changeValueName, jsonBody, true);
	}

	/**
	 * addAuditRecord
	 */
	private void addAuditRecord(String summary, com.atlassian.jira.user.ApplicationUser applicationUser, String ipAddress, String eventSource, com.atlassian.jira.user.ApplicationUser applicationAffectedUser,
			String changeValueName, String jsonBody, boolean trySecondTime) {

		// default
		boolean firstPositiveCall = false;
		try {

			AuditingManager auditingManager = ComponentAccessor.getComponentOfType(AuditingManager.class);

			AffectedUser affectedUser = new AffectedUser(applicationAffectedUser);
			if (log.isDebugEnabled()) {
				log.debug("summary : " + summary);
				log.debug("applicationUser : " + applicationUser);
				log.debug("eventSource : " + eventSource);
				log.debug("applicationAffectedUser : " + applicationAffectedUser);
				log.debug("changeValueName : " + changeValueName);
				log.debug("ipAddress : " + ipAddress);
				log.debug("jsonBody : " + jsonBody);
			}

			// Recorded in the SYSTEM category, with eventSource as the description and the
			// affected user as the object. The single changed value always has an empty "from" and
			// jsonBody as its "to".
			RecordRequest recordRequest = new RecordRequest(AuditingCategory.SYSTEM, summary, "Extender for Jira", applicationUser, ipAddress).withDescription(String.format("%s", eventSource))
					.forObject(affectedUser).withChangedValues(new ChangedValue() {

						@Nonnull
						@Override
						public String getName() {
							return changeValueName;
						}

						@Nullable
						@Override
						public String getFrom() {
							return "";
						}

						@Nullable
						@Override
						public String getTo() {
							return jsonBody;
						}

					});

			auditingManager.store(recordRequest);
			// Set only after store returns, so any exception, including one thrown while the
			// record is built, leaves it false and triggers the retry below.
			firstPositiveCall = true;

		} catch (Exception e) {

			if (log.isDebugEnabled()) {
				log.debug("addAuditRecordException 1 " + e.getMessage());
			}

		}

		// on failure retry once with the changed value trimmed to 254 characters
		if (!firstPositiveCall && trySecondTime) {

			// The recursive call passes trySecondTime as false, so there are at most two attempts.
			// A 300-character body is retried with its first 254 characters; a body of 254 or
			// fewer is retried unchanged.
			String tempJsonBody = (jsonBody.length() > 254) ? jsonBody.substring(0, 254) : jsonBody;
			addAuditRecord(summary, applicationUser, ipAddress, eventSource, applicationAffectedUser, changeValueName, tempJsonBody, false);

		}

	}

	/**
	 * getLicenseDetails
	 */
	public Map<String, Object> getLicenseDetails() {
		// Returns whatever map the license helper builds; no fields are added here.
		return this.licenseHelper.getLicenseDetails();
	}

}
