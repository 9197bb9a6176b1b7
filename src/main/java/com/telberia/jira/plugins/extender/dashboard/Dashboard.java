/*
 * Serves REST endpoints under /dashboard that list, read, create, reorder, export and import Jira
 * dashboards (portal pages) and add or edit their gadgets. Most endpoints first check
 * administrator rights and then the license through ToolsHelper before touching any page; the move
 * endpoint checks only the license. Every read path goes through getResponseForPortalPages, which
 * paginates page summaries and picks the response shape from a type string. Export ("saveToFile")
 * gathers the saved filters that gadget preferences point at and encrypts the whole page map.
 * Import decrypts that form, creates the page with createPortalPage, recreates the filters to
 * build an old-to-new filter id map, and then adds each gadget through addGadget, which rewrites
 * filter ids in the gadget preferences using that map.
 */
package com.telberia.jira.plugins.extender.dashboard;

import com.atlassian.gadgets.dashboard.Color;
import com.atlassian.gadgets.dashboard.Layout;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.exception.PermissionException;
import com.atlassian.jira.favourites.FavouritesManager;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.issue.search.SearchRequestManager;
import com.atlassian.jira.portal.DefaultPortalPageManager;
import com.atlassian.jira.portal.PortalPage;
import com.atlassian.jira.portal.PortletConfiguration;
import com.atlassian.jira.portal.PortletConfigurationManagerImpl;
import com.atlassian.jira.sharing.SharePermission;
import com.atlassian.jira.sharing.SharePermissionImpl;
import com.atlassian.jira.sharing.SharedEntity;
import com.atlassian.jira.sharing.rights.ShareRights;
import com.atlassian.jira.sharing.type.ShareType;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.collect.CollectionUtil;
import com.atlassian.jira.util.collect.EnclosedIterable;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.plugin.ModuleCompleteKey;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.atlassian.plugins.rest.common.multipart.MultipartFormParam;
import com.atlassian.plugins.rest.common.multipart.fileupload.CommonsFileUploadFilePart;
import com.atlassian.query.QueryImpl;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;

import io.atlassian.fugue.Option;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.log4j.Logger;

/**
 * Rest Resource Dashboard
 */
@Path("/dashboard")
public class Dashboard {

  /**
   * Shared by every endpoint; each debug message is guarded by isDebugEnabled, so strings are only
   * built when debug logging is on.
   */
  private static final Logger log = Logger.getLogger(Dashboard.class);
  /**
   * Supplies the license and administrator checks, user lookups, the ready-made error responses,
   * filter permission export, and the encrypt/decrypt pair that export and import depend on.
   */
  private final ToolsHelper toolsHelper;
  /**
   * Fetched from ComponentAccessor when the instance is created rather than through the
   * constructor; it is used for page lookup, creation, listing and gadget layout reads.
   */
  private final DefaultPortalPageManager defaultPortalPageManager =
      ComponentAccessor.getComponentOfType(DefaultPortalPageManager.class);
  /**
   * Also taken from ComponentAccessor; it creates gadgets (addGadget, addDashBoardItem), looks
   * them up by portlet id and persists changes through store.
   */
  private final PortletConfigurationManagerImpl portletConfigurationManagerImpl =
      ComponentAccessor.getComponentOfType(PortletConfigurationManagerImpl.class);
  /**
   * Used to reorder the caller's favourite pages in movePortalPage and to mark newly created pages
   * as favourites.
   */
  private final FavouritesManager favouritesManager;
  /**
   * Reads saved filters during export and creates or updates them during import.
   */
  private final SearchRequestManager searchRequestManager;

  public Dashboard(
      ToolsHelper toolsHelper,
      @JiraImport FavouritesManager favouritesManager,
      @JiraImport SearchRequestManager searchRequestManager) {
    this.favouritesManager = favouritesManager;
    this.toolsHelper = toolsHelper;
    this.searchRequestManager = searchRequestManager;
  }

  /** POST */
  @POST
  @Produces({MediaType.APPLICATION_JSON})
  @Path("/move")
  public Response movePortalPage(final String jsonString) throws JSONException {
    // Expects a body such as {"id":10100,"from":5,"to":2}; getInt throws JSONException out of the
    // method when a key is missing or not numeric. No administrator check is made here, only the
    // license check.
    final JSONObject jsonObject;
    if (!toolsHelper.isLicenseIsValid()) return toolsHelper.licenseIsInvalid();

    jsonObject = new JSONObject(jsonString);

    int pagePortalId = jsonObject.getInt("id");
    int to = jsonObject.getInt("to");
    int from = jsonObject.getInt("from");

    if (log.isDebugEnabled()) {
      log.debug("id " + pagePortalId);
      log.debug("from " + from);
      log.debug("to " + to);
    }

    // The existence check runs before the lookup, so getPortalPageById below returns a page rather
    // than null.
    if (!this.portalPageExist(pagePortalId)) return toolsHelper.portalPageNotExist(pagePortalId);

    // The favourites being reordered belong to the logged-in caller, not to the page owner.
    ApplicationUser applicationUser =
        ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
    PortalPage portalPage = defaultPortalPageManager.getPortalPageById((long) pagePortalId);

    // a page cannot move further than the length of the user's favourites list
    int favouriteCount =
        favouritesManager.getFavouriteIds(applicationUser, PortalPage.ENTITY_TYPE).size();
    // The move distance is capped by the number of favourites. Example: from 7 to 2 with 4
    // favourites gives min(|7-2|, 4) = 4 steps. The operands are widened to long before
    // subtracting so extreme int inputs cannot overflow the difference.
    int diff = (int) Math.min(Math.abs((long) from - to), (long) favouriteCount);

    try {
      // A from greater than to selects increaseFavouriteSequence and any other case selects
      // decrease; when from equals to, diff is 0 and neither loop calls the manager.
      if (from > to) {
        // increase
        for (int i = 0; i < diff; i++) {
          favouritesManager.increaseFavouriteSequence(applicationUser, portalPage);
        }
      } else {
        // decrease
        for (int i = 0; i < diff; i++) {
          favouritesManager.decreaseFavouriteSequence(applicationUser, portalPage);
        }
      }
    } catch (PermissionException pe) {
      return toolsHelper.permissionViolation();
    }

    return Response.ok().build();
  }

  /** GET */
  @GET
  @Produces({MediaType.APPLICATION_JSON})
  @Path("/user/{userName}")
  public Response getUserPortalPage(
      @PathParam("userName") String userName,
      @QueryParam("permissions") boolean permissions,
      @QueryParam("layout") boolean layout,
      @QueryParam("gadgets") boolean gadgets,
      @QueryParam("startAt") int startAt,
      @QueryParam("maxResults") int maxResults,
      @Context HttpServletRequest request) {

    if (log.isDebugEnabled()) log.debug("Dashboard - getUserPortalPage - userName" + userName);

    // Checks run in the order administrator, license, user existence, so a non-administrator gets
    // a permission error even for an unknown user. A missing startAt or maxResults query parameter
    // binds to 0 for a primitive int; 0 later becomes the default page size of 100.
    if (!toolsHelper.isJiraAdministrator()) return toolsHelper.permissionViolation();

    if (!toolsHelper.isLicenseIsValid()) return toolsHelper.licenseIsInvalid();

    if (!toolsHelper.userExist(userName)) return toolsHelper.userNotFound(userName);

    // Only pages owned by the named user are included, and they are copied into a List because the
    // paging helper walks a List.
    Collection<PortalPage> pagePortalCollection =
        defaultPortalPageManager.getAllOwnedPortalPages(toolsHelper.getUserByName(userName));
    List<PortalPage> pagePortalList = new ArrayList<>(pagePortalCollection);

    return Response.ok(
            getResponseForPortalPage(
                pagePortalList, permissions, layout, gadgets, startAt, maxResults))
        .build();
  }

  /**
   * Concatenates the owned pages of every user returned by getAllInactiveUsers, in that order, and
   * then paginates over the combined list, so total counts the pages of all inactive users
   * together.
   */
  @GET
  @Produces({MediaType.APPLICATION_JSON})
  @Path("/inactiveUsers")
  public Response getAllPortalPageInactiveUsers(
      @QueryParam("permissions") boolean permissions,
      @QueryParam("layout") boolean layout,
      @QueryParam("gadgets") boolean gadgets,
      @QueryParam("startAt") int startAt,
      @QueryParam("maxResults") int maxResults,
      @Context HttpServletRequest request) {

    if (log.isDebugEnabled()) log.debug("Dashboard - inactiveUsers");

    if (!toolsHelper.isJiraAdministrator()) return toolsHelper.permissionViolation();

    if (!toolsHelper.isLicenseIsValid()) return toolsHelper.licenseIsInvalid();

    List<PortalPage> pagePortalList = new ArrayList<>();

    for (ApplicationUser applicationUser : toolsHelper.getAllInactiveUsers()) {
      pagePortalList.addAll(defaultPortalPageManager.getAllOwnedPortalPages(applicationUser));
    }

    return Response.ok(
            getResponseForPortalPage(
                pagePortalList, permissions, layout, gadgets, startAt, maxResults))
        .build();
  }

  /**
   * Returns every dashboard in the instance. getAll yields an EnclosedIterable, which ListResolver
   * turns into a list; transform then casts each element to PortalPage.
   */
  @GET
  @Produces({MediaType.APPLICATION_JSON})
  @Path("/all")
  public Response getAllPortalPage(
      @QueryParam("permissions") boolean permissions,
      @QueryParam("layout") boolean layout,
      @QueryParam("gadgets") boolean gadgets,
      @QueryParam("startAt") int startAt,
      @QueryParam("maxResults") int maxResults,
      @Context HttpServletRequest request) {

    if (log.isDebugEnabled()) log.debug("Dashboard - getAllPortalPage");

    if (!toolsHelper.isJiraAdministrator()) return toolsHelper.permissionViolation();

    if (!toolsHelper.isLicenseIsValid()) return toolsHelper.licenseIsInvalid();

    List<PortalPage> pagePortalList =
        CollectionUtil.transform(
            new EnclosedIterable.ListResolver().apply(defaultPortalPageManager.getAll()),
            pagePortal -> (PortalPage) pagePortal);

    return Response.ok(
            getResponseForPortalPage(
                pagePortalList, permissions, layout, gadgets, startAt, maxResults))
        .build();
  }

  /**
   * Returns one page. When file is true, the permissions, layout and gadgets flags from the
   * request are ignored and all three are forced on, and the "saveToFile" mode adds referenced
   * filters and the encrypted storage string. In both branches startAt 0 and maxResults 1 over a
   * one-element list yield exactly that page.
   */
  @GET
  @Produces({MediaType.APPLICATION_JSON})
  @Path("/{pagePortalId}")
  public Response getPortalPageData(
      @PathParam("pagePortalId") Integer pagePortalId,
      @QueryParam("permissions") boolean permissions,
      @QueryParam("layout") boolean layout,
      @QueryParam("gadgets") boolean gadgets,
      @QueryParam("file") boolean file,
      @Context HttpServletRequest request) {

    if (log.isDebugEnabled()) log.debug("Dashboard - getSpecificPortalPage");

    if (!toolsHelper.isJiraAdministrator()) return toolsHelper.permissionViolation();

    if (!toolsHelper.isLicenseIsValid()) return toolsHelper.licenseIsInvalid();

    if (!portalPageExist(pagePortalId)) return toolsHelper.portalPageNotExist(pagePortalId);

    if (file)
      return Response.ok(
              getResponseForPortalPage(
                  defaultPortalPageManager.getPortalPageById(pagePortalId.longValue()),
                  true, // permissions
                  true, // layout
                  true, // gadgets
                  0, // startAt
                  1, // maxResults
                  "saveToFile"))
          .build();
    else
      return Response.ok(
              getResponseForPortalPage(
                  defaultPortalPageManager.getPortalPageById(pagePortalId.longValue()),
                  permissions,
                  layout,
                  gadgets,
                  0,
                  1,
                  "getSingle"))
          .build();
  }

  /**
   * Returns only the share-permission block that getPortalPermissions builds, without the page
   * summary fields.
   */
  @GET
  @Produces({MediaType.APPLICATION_JSON})
  @Path("/{pagePortalId}/permissions")
  public Response getPermissionPortalPage(
      @PathParam("pagePortalId") Integer pagePortalId, @Context HttpServletRequest request) {

    if (log.isDebugEnabled())
      log.debug("Dashboard - getPermissionPortalPage - pagePortalId" + pagePortalId.toString());

    Map<String, Object> response = new HashMap<>();

    if (!toolsHelper.isJiraAdministrator()) return toolsHelper.permissionViolation();

    if (!toolsHelper.isLicenseIsValid()) return toolsHelper.licenseIsInvalid();

    if (!portalPageExist(pagePortalId)) return toolsHelper.portalPageNotExist(pagePortalId);

    // The existence check above ensures that portalPage is not null when it is passed to
    // getPortalPermissions.
    PortalPage portalPage = defaultPortalPageManager.getPortalPageById(pagePortalId.longValue());

    response = getPortalPermissions(portalPage);

    return Response.ok(response).build();
  }

  /**
   * Returns the layout name and column count of one page; it is the same map embedded under
   * "layout" in list responses.
   */
  @GET
  @Produces({MediaType.APPLICATION_JSON})
  @Path("/{pagePortalId}/layout")
  public Response getLayoutPortalPage(
      @PathParam("pagePortalId") Integer pagePortalId, @Context HttpServletRequest request) {

    if (log.isDebugEnabled())
      log.debug("Dashboard - getPermissionPortalPage - pagePortalId" + pagePortalId.toString());

    if (!toolsHelper.isJiraAdministrator()) return toolsHelper.permissionViolation();

    if (!toolsHelper.isLicenseIsValid()) return toolsHelper.licenseIsInvalid();

    if (!portalPageExist(pagePortalId)) return toolsHelper.portalPageNotExist(pagePortalId);

    PortalPage portalPage = defaultPortalPageManager.getPortalPageById(pagePortalId.longValue());
    Map<String, Object> response = getPortalLayout(portalPage);

    return Response.ok(response).build();
  }

  /**
   * The response body is the bare gadget list, a JSON array rather than an object, unlike the
   * other single-page endpoints.
   */
  @GET
  @Produces({MediaType.APPLICATION_JSON})
  @Path("/{pagePortalId}/gadgets")
  public Response getGadgetsPortalPage(
      @PathParam("pagePortalId") Integer pagePortalId, @Context HttpServletRequest request) {

    if (log.isDebugEnabled())
      log.debug("Dashboard - getPermissionPortalPage - pagePortalId" + pagePortalId.toString());

    if (!toolsHelper.isJiraAdministrator()) return toolsHelper.permissionViolation();

    if (!toolsHelper.isLicenseIsValid()) return toolsHelper.licenseIsInvalid();

    if (!portalPageExist(pagePortalId)) return toolsHelper.portalPageNotExist(pagePortalId);

    PortalPage portalPage = defaultPortalPageManager.getPortalPageById(pagePortalId.longValue());

    return Response.ok(getGadgets(portalPage)).build();
  }

  /** POST */
  @POST
  @Produces({MediaType.APPLICATION_JSON})
  @Path("/create")
  public Response createPortalPageApi(final String reqValue, @Context HttpServletRequest request)
      throws JSONException {

    if (log.isDebugEnabled()) log.debug("Dashboard - create - reqValue:" + reqValue);

    Map<String, Object> response = new HashMap<>();

    // The body is parsed only after both checks pass; a body that is not a JSON object throws
    // JSONException out of the method instead of returning a field error.
    if (!toolsHelper.isJiraAdministrator()) return toolsHelper.permissionViolation();

    if (!toolsHelper.isLicenseIsValid()) return toolsHelper.licenseIsInvalid();

    JSONObject jsonObject;
    jsonObject = new JSONObject(reqValue);

    String name;

    try {
      // A missing "name" key returns a field-required response; the name is used as given, without
      // trimming.
      name = jsonObject.getString("name");
    } catch (JSONException e) {
      return toolsHelper.fieldRequired("name");
    }

    String ownerName;
    ApplicationUser ownerUser;

    try {
      // The lookup sits inside the try, so a missing "owner" key produces fieldRequired("owner")
      // while a present but unknown user produces userNotFound.
      ownerName = jsonObject.getString("owner");

      if (!toolsHelper.userExist(ownerName)) return toolsHelper.userNotFound(ownerName);

      ownerUser = toolsHelper.getUserByName(ownerName);
    } catch (JSONException e) {
      return toolsHelper.fieldRequired("owner");
    }

    // Names need only be unique per owner; a clash returns HTTP 500 with a message rather than a
    // validation status.
    if (defaultPortalPageManager.getPortalPageByName(ownerUser, name) != null) {
      // "A page with dashboardName 'ABC' already exist.
      response.put("message", "dashboard '" + name + "' for user '" + ownerName + "' already exist");
      return Response.serverError().entity(response).build();
    }

    // The "api" type makes createPortalPage read "layout" as a plain string instead of an object.
    PortalPage newPortalPage = createPortalPage("api", name, ownerUser, jsonObject);

    response.put(
        "message",
        "dashboard '" + newPortalPage.getName() + "' (ID: " + newPortalPage.getId().toString() + ") was created");
    return Response.ok(response).build();
  }

  /**
   * Builds and saves a page from JSON in which every field other than name and owner is optional.
   * A missing favourite leaves false, a missing description leaves "", a missing layout leaves "",
   * which maps to AA, and missing permissions give an empty share set. The type decides the layout
   * shape: "api" expects a string such as "ABA", and any other type expects the exported object
   * {"layoutOption":"ABA","numberOfColumns":3}, from which only layoutOption is read.
   */
  private PortalPage createPortalPage(
      String type, String name, ApplicationUser ownerUser, JSONObject jsonObject)
      throws JSONException {
    JSONArray jsonArray;
    String layout = "";
    String description = "";
    jsonArray = null;
    Set<SharePermission> sharePermissionSet = new HashSet<>();
    boolean favourite = false;

    try {
      favourite = jsonObject.getBoolean("favourite");
    } catch (JSONException e) {
      if (log.isDebugEnabled()) log.debug("Dashboard - favourite - skip");
    }

    try {
      description = jsonObject.getString("description");
    } catch (JSONException e) {
      if (log.isDebugEnabled()) log.debug("Dashboard - description - skip");
    }

    try {
      if (type.equals("api")) layout = jsonObject.getString("layout");
      else layout = jsonObject.getJSONObject("layout").getString("layoutOption");

    } catch (JSONException e) {
      if (log.isDebugEnabled()) log.debug("Dashboard - layout - skip");
    }

    try {
      // For imports this array is the export's "permissionsMap" list, which saveToFile moved under
      // "permissions". Its entries carry type, param1, param2 and rights as "edit" or "view",
      // which is the same vocabulary parsed below.
      jsonArray = jsonObject.getJSONArray("permissions");

      if (log.isDebugEnabled()) log.debug("Dashboard - jsonArray : " + jsonArray.toString());
    } catch (JSONException e) {
      if (log.isDebugEnabled()) log.debug("Dashboard - jsonArray - skip");
    }

    if (jsonArray != null) {
      for (int i = 0; i < jsonArray.length(); i++) {
        // getJSONObject throws when an element is not an object, and the JSONException leaves the
        // method. Inside an element, each missing key keeps its default: "" for type and rights,
        // null for the parameters.
        JSONObject permissionSet = jsonArray.getJSONObject(i);

        String shareType = "";
        String param1 = null;
        String param2 = null;

        try {
          shareType = permissionSet.getString("type");
        } catch (JSONException ignored) {

        }

        try {
          param1 = permissionSet.getString("param1");
        } catch (JSONException ignored) {

        }

        try {
          param2 = permissionSet.getString("param2");
        } catch (JSONException ignored) {

        }

        String shareRights = "";
        ShareRights shareRightsName = null;
        try {
          shareRights = permissionSet.getString("rights");
        } catch (JSONException ignored) {

        }

        // Only "edit", in any case, grants VIEW_EDIT; a missing or other value, including "view",
        // gives VIEW.
        if (shareRights.equalsIgnoreCase("EDIT")) shareRightsName = ShareRights.VIEW_EDIT;
        else shareRightsName = ShareRights.VIEW;

        ShareType.Name shareTypeName = null;

        // Matching ignores case, so "group" gives GROUP. A missing or unrecognised type falls
        // through to AUTHENTICATED rather than being rejected.
        if (shareType.equalsIgnoreCase("GLOBAL")) shareTypeName = ShareType.Name.GLOBAL;
        else if (shareType.equalsIgnoreCase("GROUP")) shareTypeName = ShareType.Name.GROUP;
        else if (shareType.equalsIgnoreCase("PROJECT")) shareTypeName = ShareType.Name.PROJECT;
        else if (shareType.equalsIgnoreCase("USER")) shareTypeName = ShareType.Name.USER;
        else shareTypeName = ShareType.Name.AUTHENTICATED;

        SharePermissionImpl sharePermissionImpl =
            new SharePermissionImpl(shareTypeName, param1, param2, shareRightsName);
        sharePermissionSet.add(sharePermissionImpl);
      }
    }

    // Matching ignores case and any unrecognised or empty string keeps AA. Example: "aaa" gives
    // AAA, and "XYZ" gives AA.
    Layout layoutClass = Layout.AA;
    if (layout.equalsIgnoreCase("A")) layoutClass = Layout.A;
    else if (layout.equalsIgnoreCase("AAA")) layoutClass = Layout.AAA;
    else if (layout.equalsIgnoreCase("AB")) layoutClass = Layout.AB;
    else if (layout.equalsIgnoreCase("BA")) layoutClass = Layout.BA;
    else if (layout.equalsIgnoreCase("ABA")) layoutClass = Layout.ABA;

    SharedEntity.SharePermissions sharePermissions =
        new SharedEntity.SharePermissions(sharePermissionSet);

    PortalPage portalPage =
        new PortalPage.Builder()
            .name(name)
            .owner(ownerUser)
            .layout(layoutClass)
            .description(description)
            .permissions(sharePermissions)
            .build();

    // The page returned by create is the persisted one, and callers rely on its id for the success
    // message and for attaching gadgets.
    PortalPage newPortalPage = defaultPortalPageManager.create(portalPage);

    // Failing to add the favourite is only logged at debug level; the page is still created and
    // returned.
    if (favourite) {

      try {
        favouritesManager.addFavourite(ownerUser, newPortalPage);
      } catch (Exception ex) {
        if (log.isDebugEnabled()) log.debug("Dashboard - fail - addFavourite");
      }
    }

    return newPortalPage;
  }

  /**
   * Validates a request before adding a gadget: it needs either a "gadgetUrl" key or a
   * "completeModuleKey" object holding pluginKey and moduleKey strings, plus an integer row and
   * column and a string color. The values are only probed here; addGadget reads them again. Only
   * the presence of gadgetUrl is checked, so an unparseable URL passes this step and fails later
   * in addGadget.
   */
  @POST
  @Produces({MediaType.APPLICATION_JSON})
  @Path("/{pagePortalId}/addGadget")
  public Response addGadgetsPortalPage(
      final String reqValue,
      @PathParam("pagePortalId") Integer pagePortalId,
      @Context HttpServletRequest request)
      throws JSONException {

    if (log.isDebugEnabled())
      log.debug("Dashboard - addGadgetsPortalPage - pagePortalId" + pagePortalId.toString());

    if (!toolsHelper.isJiraAdministrator()) return toolsHelper.permissionViolation();

    if (!toolsHelper.isLicenseIsValid()) return toolsHelper.licenseIsInvalid();

    if (!portalPageExist(pagePortalId)) return toolsHelper.portalPageNotExist(pagePortalId);

    JSONObject jsonObject;
    jsonObject = new JSONObject(reqValue);

    boolean validCreateRequest = false;

    // When both keys are present, gadgetUrl alone makes the request valid, and addGadget likewise
    // prefers it.
    if (jsonObject.has("gadgetUrl")) {
      validCreateRequest = true;
    } else if (jsonObject.has("completeModuleKey")) {
      try {
        jsonObject.getJSONObject("completeModuleKey").getString("pluginKey");
        jsonObject.getJSONObject("completeModuleKey").getString("moduleKey");
        validCreateRequest = true;
      } catch (JSONException ignored) {
      }
    }

    if (!validCreateRequest) {
      Map<String, Object> response = new HashMap<>();
      response.put(
          "message",
          "field 'gadgetUrl' or 'completeModuleKey' (with 'pluginKey' and 'completeModuleKey') is required");
      return Response.serverError().entity(response).build();
    }

    try {
      jsonObject.getInt("row");
    } catch (JSONException e) {
      return toolsHelper.fieldRequired("row");
    }

    try {
      jsonObject.getInt("column");
    } catch (JSONException e) {
      return toolsHelper.fieldRequired("column");
    }

    try {
      jsonObject.getString("color");
    } catch (JSONException e) {
      return toolsHelper.fieldRequired("color");
    }

    // This overload passes no filter mapping, so user preference values are stored exactly as
    // sent.
    PortletConfiguration portletConfiguration = addGadget((long) pagePortalId, jsonObject);

    Map<String, Object> response = new HashMap<>();
    // A null result means addGadget took neither creation branch, for example because gadgetUrl
    // could not be parsed and no completeModuleKey object was given.
    if (portletConfiguration != null) {
      response.put("message", "gadget '" + portletConfiguration.getId() + "' was added");
      portletConfigurationManagerImpl.store(portletConfiguration);
      return Response.ok(response).build();
    } else {
      response.put("message", "error when trying add gadget");
      return Response.serverError().entity(response).build();
    }
  }

  /**
   * Delegates with a null mapping, which turns off all filter-id and "id" rewriting in the
   * preferences.
   */
  private PortletConfiguration addGadget(Long dashboardId, JSONObject jsonObject)
      throws JSONException {
    return this.addGadget(dashboardId, jsonObject, null);
  }

  /**
   * Creates one gadget on a dashboard from JSON and returns it, or null when neither gadgetUrl nor
   * completeModuleKey leads to a creation call. Each optional field that is missing only logs and
   * keeps its default: row and column null, color color1, and no preferences. The gadget is
   * created with an empty preference map; the prepared preferences are set and stored afterwards.
   * The mapping, used during import, maps exported filter ids to newly created ones.
   */
  private PortletConfiguration addGadget(
      Long dashboardId, JSONObject jsonObject, Map<String, String> mapping) throws JSONException {
    if (log.isDebugEnabled()) {
      log.debug("addGadget: dashboardId=" + dashboardId);
      log.debug("addGadget: jsonObject=" + jsonObject.toString());
      log.debug("addGadget: mapping=" + (mapping == null ? "null" : mapping));
    }

    Integer row = null;
    Integer column = null;
    String gadgetUrl = "";
    String color = "";
    JSONObject userPreferences = null;
    Map<String, String> userPrefs = new HashMap<>();
    // In the module-key branch this is still the empty URI, because any non-empty, parseable
    // gadgetUrl would have taken the first branch.
    URI uri = URI.create("");

    // The URI is parsed before gadgetUrl is assigned, so a value that URI.create rejects leaves
    // gadgetUrl empty and sends control to the module-key branch.
    try {
      uri = URI.create(jsonObject.getString("gadgetUrl"));
      gadgetUrl = jsonObject.getString("gadgetUrl");
    } catch (JSONException | IllegalArgumentException ignored) {
      if (log.isDebugEnabled()) log.debug("addGadget: skip gadgetUrl");
    }

    try {
      row = jsonObject.getInt("row");
    } catch (JSONException ignored) {
      if (log.isDebugEnabled()) log.debug("addGadget: skip row");
    }

    try {
      column = jsonObject.getInt("column");
    } catch (JSONException ignored) {
      if (log.isDebugEnabled()) log.debug("addGadget: skip column");
    }

    try {
      color = jsonObject.getString("color");
    } catch (JSONException ignored) {
      if (log.isDebugEnabled()) log.debug("addGadget: skip color");
    }

    if (log.isDebugEnabled()) log.debug("addGadget: add color");

    // Anything other than color2 to color8 (ignoring case), including a missing or empty color and
    // "color1", gives color1.
    Color gadgetColor = Color.color1;
    if (color.equalsIgnoreCase("color2")) gadgetColor = Color.color2;
    else if (color.equalsIgnoreCase("color3")) gadgetColor = Color.color3;
    else if (color.equalsIgnoreCase("color4")) gadgetColor = Color.color4;
    else if (color.equalsIgnoreCase("color5")) gadgetColor = Color.color5;
    else if (color.equalsIgnoreCase("color6")) gadgetColor = Color.color6;
    else if (color.equalsIgnoreCase("color7")) gadgetColor = Color.color7;
    else if (color.equalsIgnoreCase("color8")) gadgetColor = Color.color8;

    if (log.isDebugEnabled()) log.debug("addGadget: added color=" + gadgetColor.toString());

    try {
      userPreferences = jsonObject.getJSONObject("userPreferences");
    } catch (JSONException e) {
      if (log.isDebugEnabled()) log.debug("addGadget: userPreferences - skip");
    }

    if (userPreferences != null)
      if (userPreferences.names() != null && userPreferences.names().length() > 0) {
        for (int i = 0; i < userPreferences.names().length(); i++) {
          String joName = userPreferences.names().getString(i);
          String joValue = userPreferences.getString(joName);

          if (mapping != null) {
            // For a preference whose name contains "filterid" in any case and whose value lacks
            // "project", all non-digits are stripped to get the old id. Example: "filter-10200"
            // gives "10200"; if the mapping holds 10200 to 10533, replaceAll yields
            // "filter-10533". Ids with no mapping entry, such as those of filters that failed to
            // import, stay unchanged.
            if (joName.toLowerCase().contains("filterid") && !joValue.contains("project")) {
              String oldFilterValue = joValue.replaceAll("\\D+", "");

              if (mapping.get(oldFilterValue) != null) {
                joValue = joValue.replaceAll(oldFilterValue, mapping.get(oldFilterValue));

                if (log.isDebugEnabled())
                  log.debug(
                      "addGadget: userPreferences - replace: "
                          + oldFilterValue
                          + " -> "
                          + mapping.get(oldFilterValue));
              }
            }
          }

          if (mapping != null) {
            // A preference named exactly "id" whose whole value is a mapped filter id takes the
            // new id, unless a sibling "type" preference equals "project". In that case the value
            // is kept, so a project id that happens to match a filter id is not rewritten. The
            // replace call simply yields the mapped value.
            if (joName.equals("id") && mapping.get(joValue) != null) {
              if (userPreferences.has("type")
                  && userPreferences.getString("type").equals("project")) {
                if (log.isDebugEnabled())
                  log.debug(
                      "addGadget: userPreferences - skip ID: userPreferences.getString(\"type\").equals(\"project\")");
              } else {
                if (log.isDebugEnabled())
                  log.debug("addGadget: userPreferences - change ID: " + joValue + " -> " + mapping.get(joValue));

                joValue = joValue.replace(joValue, mapping.get(joValue));
              }
            }
          }

          if (log.isDebugEnabled()) log.debug("addGadget: joName: " + joName + " ----- joValue: " + joValue);

          userPrefs.put(joName, joValue);
        }
      }

    if (log.isDebugEnabled()) {
      log.debug("addGadget: portletConfigurationManagerImpl.addGadget start ----");
      log.debug("addGadget:  dashboardId:" + dashboardId);
      log.debug("addGadget:  column:" + column);
      log.debug("addGadget:  row:" + row);
      log.debug("addGadget:  uri:" + uri);
      log.debug("addGadget:  color:" + gadgetColor);
      log.debug("addGadget:  userPreferences:" + userPrefs);
    }

    PortletConfiguration portletConfiguration = null;

    // A URL-based gadget goes through addGadget and a module-based item through addDashBoardItem.
    // If completeModuleKey is present but not an object, getJSONObject throws and the
    // JSONException leaves this method.
    if (!gadgetUrl.equals("")) {
      if (log.isDebugEnabled()) log.debug("addGadget:  option: gadgetUrl");

      portletConfiguration =
          portletConfigurationManagerImpl.addGadget(
              dashboardId, column, row, uri, gadgetColor, new HashMap<>());
    } else if (jsonObject.has("completeModuleKey")
        && jsonObject.getJSONObject("completeModuleKey") != null) {
      if (log.isDebugEnabled()) log.debug("addGadget:  option: completeModuleKey");

      portletConfiguration =
          portletConfigurationManagerImpl.addDashBoardItem(
              dashboardId,
              column,
              row,
              Option.some(uri),
              gadgetColor,
              new HashMap<>(),
              Option.some(
                  new ModuleCompleteKey(
                      jsonObject.getJSONObject("completeModuleKey").getString("pluginKey"),
                      jsonObject.getJSONObject("completeModuleKey").getString("moduleKey"))));
    }

    // Preferences are set only after the gadget exists, and the configuration is persisted here,
    // so callers receive a stored configuration or null.
    if (portletConfiguration != null) {
      portletConfiguration.setUserPrefs(userPrefs);
      portletConfigurationManagerImpl.store(portletConfiguration);
    }

    if (log.isDebugEnabled()) {
      log.debug(
          "addGadget: portletConfiguration="
              + (portletConfiguration == null ? "null" : portletConfiguration.getId()));
      log.debug("addGadget: portletConfigurationManagerImpl.addGadget end ----");
    }

    return portletConfiguration;
  }

  /**
   * Applies a partial update to an existing gadget found by portlet id: only the fields sent are
   * changed. Unlike addGadget, an unrecognised color leaves the current color unchanged instead of
   * reverting to color1. Preference values are converted with toString, so numbers and booleans
   * are accepted, and the sent preferences are merged over the stored ones.
   */
  @POST
  @Produces({MediaType.APPLICATION_JSON})
  @Path("/editGadget/{gadgetId}")
  public Response editGadgetPortalPage(
      final String reqValue, @PathParam("gadgetId") Integer gadgetId, @Context HttpServletRequest request)
      throws JSONException {

    if (log.isDebugEnabled())
      log.debug("Dashboard - editGadgetPortalPage - gadgetId" + gadgetId.toString());

    if (!toolsHelper.isJiraAdministrator()) return toolsHelper.permissionViolation();

    if (!toolsHelper.isLicenseIsValid()) return toolsHelper.licenseIsInvalid();

    // The configuration is looked up once for the existence check and again below for the update.
    if (portletConfigurationManagerImpl.getByPortletId(gadgetId.longValue()) == null)
      return toolsHelper.portletNotExist(gadgetId);

    PortletConfiguration portletConfiguration =
        portletConfigurationManagerImpl.getByPortletId(gadgetId.longValue());

    Integer row = null;
    Integer column = null;
    Color gadgetColor = null;
    JSONObject jsonObject;
    jsonObject = new JSONObject(reqValue);
    String color = null;
    JSONObject userPreferences = null;
    Map<String, String> userPrefs = new HashMap<>();

    try {
      row = jsonObject.getInt("row");
    } catch (JSONException e) {
      if (log.isDebugEnabled()) log.debug("Dashboard - row - skip");
    }

    try {
      column = jsonObject.getInt("column");
    } catch (JSONException e) {
      if (log.isDebugEnabled()) log.debug("Dashboard - column - skip");
    }

    try {
      color = jsonObject.getString("color");
    } catch (JSONException e) {
      if (log.isDebugEnabled()) log.debug("Dashboard - color - skip");
    }

    if (color != null) {
      if (color.equalsIgnoreCase("color1")) gadgetColor = Color.color1;
      else if (color.equalsIgnoreCase("color2")) gadgetColor = Color.color2;
      else if (color.equalsIgnoreCase("color3")) gadgetColor = Color.color3;
      else if (color.equalsIgnoreCase("color4")) gadgetColor = Color.color4;
      else if (color.equalsIgnoreCase("color5")) gadgetColor = Color.color5;
      else if (color.equalsIgnoreCase("color6")) gadgetColor = Color.color6;
      else if (color.equalsIgnoreCase("color7")) gadgetColor = Color.color7;
      else if (color.equalsIgnoreCase("color8")) gadgetColor = Color.color8;
    }

    try {
      userPreferences = jsonObject.getJSONObject("userPreferences");

      if (log.isDebugEnabled()) log.debug("Dashboard - userPreferences : " + userPreferences.toString());
    } catch (JSONException e) {
      if (log.isDebugEnabled()) log.debug("Dashboard - userPreferences - skip");
    }

    if (row != null) portletConfiguration.setRow(row);

    if (column != null) portletConfiguration.setColumn(column);

    if (gadgetColor != null) portletConfiguration.setColor(gadgetColor);

    // An empty preferences object has no names and leaves the stored preferences untouched.
    // Example of the merge: stored {a:1, b:2} and sent {b:3, c:4} give {a:1, b:3, c:4}; sent keys
    // win and stored keys that were not sent are kept.
    if (userPreferences != null && userPreferences.names() != null) {
      for (int i = 0; i < userPreferences.names().length(); i++) {
        String joName = userPreferences.names().getString(i);
        String joValue = userPreferences.get(joName).toString();
        userPrefs.put(joName, joValue);
      }
      Map<String, String> userPrefsExist = portletConfiguration.getUserPrefs();

      for (String key : userPrefsExist.keySet()) {
        if (userPrefs.get(key) == null) userPrefs.put(key, userPrefsExist.get(key));
      }

      portletConfiguration.setUserPrefs(userPrefs);
    }

    // The configuration is stored even when the body changed nothing.
    portletConfigurationManagerImpl.store(portletConfiguration);

    Map<String, Object> response = new HashMap<>();
    response.put("message", "gadget has been modified successfully");
    return Response.ok(response).build();
  }

  /**
   * get portal gadget list
   *
   * @param portalPage
   * @return
   */
  private ArrayList<Map<String, Object>> getGadgets(PortalPage portalPage) {
    // The manager returns the configurations as a list of lists; they are flattened into one list
    // of maps, one per gadget, so the grouping is kept only through each entry's column and row
    // values.
    List<List<PortletConfiguration>> portletConfigurationAll =
        defaultPortalPageManager.getPortletConfigurations(portalPage.getId());

    ArrayList<Map<String, Object>> portalPageConfig = new ArrayList<>();

    for (List<PortletConfiguration> portletConfigurationList : portletConfigurationAll) {
      for (PortletConfiguration portletConfiguration : portletConfigurationList) {
        Map<String, Object> map = new HashMap<>();
        map.put("id", portletConfiguration.getId());
        map.put("column", portletConfiguration.getColumn());
        map.put("color", portletConfiguration.getColor());

        // completeModuleKey is written as an explicit null when the gadget has none, while
        // gadgetUrl is omitted entirely when there is no spec URI.
        ModuleCompleteKey moduleCompleteKey =
            (ModuleCompleteKey) portletConfiguration.getCompleteModuleKey().getOrNull();
        if (moduleCompleteKey == null) {
          map.put("completeModuleKey", null);
        } else {
          Map<String, String> moduleKeyMap = new HashMap<>();
          moduleKeyMap.put("completeKey", moduleCompleteKey.getCompleteKey());
          moduleKeyMap.put("moduleKey", moduleCompleteKey.getModuleKey());
          moduleKeyMap.put("pluginKey", moduleCompleteKey.getPluginKey());
          map.put("completeModuleKey", moduleKeyMap);
        }

        // Only the path of the spec URI is exported, so the scheme, host and query are dropped
        // from gadgetUrl.
        URI uri = (URI) portletConfiguration.getOpenSocialSpecUri().getOrNull();
        if (uri != null) map.put("gadgetUrl", uri.getPath());

        map.put("row", portletConfiguration.getRow());
        // The stored preference map is exported as is; the saveToFile step scans it for filter
        // ids, and import replays it through addGadget.
        map.put("userPreferences", portletConfiguration.getUserPrefs());
        portalPageConfig.add(map);
      }
    }

    return portalPageConfig;
  }

  /**
   * get portal layout
   *
   * @param portalPage
   * @return
   */
  private Map<String, Object> getPortalLayout(PortalPage portalPage) {
    // layoutOption is the Layout's toString, and it is the same value that createPortalPage reads
    // back from layout.layoutOption on a file import.
    Map<String, Object> response = new HashMap<>();
    Layout layoutPortal = portalPage.getLayout();
    response.put("layoutOption", layoutPortal.toString());
    response.put("numberOfColumns", layoutPortal.getNumberOfColumns());

    return response;
  }

  /**
   * get portal permission
   *
   * @param portalPage
   * @return
   */
  private Map<String, Object> getPortalPermissions(PortalPage portalPage) {
    // Lists each share permission with id, params, type name and rights ("edit" when isEdit,
    // otherwise "view"), and adds the page-level flags. The saveToFile export later keeps only
    // permissionsMap, whose entries are exactly what createPortalPage parses.
    Map<String, Object> response = new HashMap<>();

    SharedEntity.SharePermissions sharePermissions = portalPage.getPermissions();
    ArrayList<Map<String, Object>> portalPagePermission = new ArrayList<>();

    for (SharePermission sharePermission : sharePermissions.getPermissionSet()) {
      Map<String, Object> map = new HashMap<>();
      map.put("id", sharePermission.getId());
      map.put("param1", sharePermission.getParam1());
      map.put("param2", sharePermission.getParam2());
      map.put("type", sharePermission.getType().get());
      map.put("rights", sharePermission.isEdit() ? "edit" : "view");

      portalPagePermission.add(map);
    }

    response.put("permissionsMap", portalPagePermission);
    response.put("isAuthenticated", sharePermissions.isAuthenticated());
    response.put("isEmpty", sharePermissions.isEmpty());
    response.put("isGlobal", sharePermissions.isGlobal());
    response.put("isPrivate", sharePermissions.isPrivate());

    return response;
  }

  /**
   * get response for one portal
   *
   * @param pagePortal
   * @param permissions
   * @param layout
   * @param gadgets
   * @param startAt
   * @param maxResults
   * @param type
   * @return
   */
  private Map<String, Object> getResponseForPortalPage(
      PortalPage pagePortal,
      boolean permissions,
      boolean layout,
      boolean gadgets,
      int startAt,
      int maxResults,
      String type) {
    // Wraps one page in a one-element list; any type other than "saveToFile", in any case, is
    // treated as "getSingle".
    List<PortalPage> pagePortalList = new ArrayList<>();
    pagePortalList.add(pagePortal);

    if (type.equalsIgnoreCase("saveToFile"))
      return getResponseForPortalPages(
          pagePortalList, permissions, layout, gadgets, startAt, maxResults, "saveToFile");
    else
      return getResponseForPortalPages(
          pagePortalList, permissions, layout, gadgets, startAt, maxResults, "getSingle");
  }

  /**
   * get response for portal page list
   *
   * @param pagePortalList
   * @param permissions
   * @param layout
   * @param gadgets
   * @param startAt
   * @param maxResults
   * @return
   */
  private Map<String, Object> getResponseForPortalPage(
      List<PortalPage> pagePortalList,
      boolean permissions,
      boolean layout,
      boolean gadgets,
      int startAt,
      int maxResults) {
    // List endpoints always use the "getMultiple" shape, which carries the paging fields.
    return getResponseForPortalPages(
        pagePortalList, permissions, layout, gadgets, startAt, maxResults, "getMultiple");
  }

  /**
   * prepare response for dashboard api
   *
   * @param pagePortalList
   * @param permissions
   * @param layout
   * @param gadgets
   * @param startAt
   * @param maxResults
   * @param type
   * @return
   */
  private Map<String, Object> getResponseForPortalPages(
      List<PortalPage> pagePortalList,
      boolean permissions,
      boolean layout,
      boolean gadgets,
      int startAt,
      int maxResults,
      String type) {

    // Builds one summary map per page inside the requested window and then shapes the result by
    // type. "getMultiple" wraps the maps with paging fields, "saveToFile" builds the export with
    // referenced filters and encrypted storage, and any other type copies the first page's fields
    // to the top level.
    if (log.isDebugEnabled()) {
      log.debug("pagePortalList: " + pagePortalList.size());
      log.debug("permissions: " + permissions);
      log.debug("layout: " + layout);
      log.debug("gadgets: " + gadgets);
      log.debug("startAt: " + startAt);
      log.debug("maxResults: " + maxResults);
      log.debug("type: " + type);
    }

    Map<String, Object> response = new HashMap<>();
    ArrayList<Map<String, Object>> portalPageArrayList = new ArrayList<>();

    int total = 0;
    // total counts every page in the list, not only those in the returned window.
    if (pagePortalList != null) total = pagePortalList.size();

    int iterator = 0;

    // Zero, which is also what an omitted query parameter becomes, means the default of 100. A
    // negative value is kept and selects no page.
    if (maxResults == 0) maxResults = 100;

    if (log.isDebugEnabled()) {
      log.debug("Dashboard - startAt:" + startAt);
      log.debug("Dashboard - maxResults:" + maxResults);
      log.debug("Dashboard - show: " + maxResults);
    }

    for (PortalPage portalPage : pagePortalList) {
      // Pages are counted from 0. Example: startAt 100 and maxResults 50 over 230 pages return
      // indexes 100 to 149 with total 230. Pages outside the window are skipped before their
      // permissions, layout or gadgets are loaded.
      if (startAt <= iterator && iterator < (startAt + maxResults)) {
        Map<String, Object> map = new HashMap<>();

        map.put("name", portalPage.getName());
        map.put("description", portalPage.getDescription());
        map.put("id", portalPage.getId());
        // true whenever the page's favourite count is above zero; it is not a per-caller flag.
        map.put("favourite", portalPage.getFavouriteCount() > 0);
        map.put("owner", portalPage.getOwnerUserName());
        map.put("version", portalPage.getVersion());
        map.put("isSystemDefaultPortalPage", portalPage.isSystemDefaultPortalPage());

        if (permissions) map.put("permissions", getPortalPermissions(portalPage));

        if (layout) map.put("layout", getPortalLayout(portalPage));

        if (gadgets) map.put("gadgets", getGadgets(portalPage));

        portalPageArrayList.add(map);
      }
      iterator++;
    }

    if (type.equalsIgnoreCase("getMultiple")) {
      response.put("total", total);
      response.put("startAt", startAt);
      response.put("maxResults", maxResults);
      response.put("dashboards", portalPageArrayList);
    } else if (type.equalsIgnoreCase("saveToFile")) {
      // Index 0 exists because callers of this mode pass a one-page list with startAt 0 and
      // maxResults 1. The nested permissions map is replaced by its permissionsMap list so that
      // createPortalPage can read the array directly on import.
      Map<String, Object> portalPageToFile = portalPageArrayList.get(0);

      if (portalPageToFile.get("permissions") != null) {
        Map<String, Object> tempPermissions =
            (Map<String, Object>) portalPageToFile.get("permissions");

        if (tempPermissions.get("permissionsMap") != null)
          portalPageToFile.put("permissions", tempPermissions.get("permissionsMap"));
      }

      ArrayList<Map<String, Object>> savedFilters = new ArrayList<>();
      // Holds the ids as strings so that a filter referenced by several gadgets or preferences is
      // exported only once.
      ArrayList savedFilterIds = new ArrayList();

      if (portalPageToFile.get("gadgets") != null) {
        ArrayList<Map<String, Object>> tempGadgets =
            (ArrayList<java.util.Map<String, Object>>) portalPageToFile.get("gadgets");

        for (Map<String, Object> tempGadget : tempGadgets) {
          if (tempGadget.get("userPreferences") != null) {
            for (Map.Entry<String, String> entry :
                ((Map<String, String>) tempGadget.get("userPreferences")).entrySet()) {
              String entryKey = entry.getKey();
              String entryValue = entry.getValue();

              // Same selection rule that addGadget applies on import: the name contains
              // "filterid", the value is non-empty, and it does not start with "project" in any
              // case.
              if (entryKey != null
                  && entryKey.toLowerCase().contains("filterid")
                  && entryValue != null
                  && !entryValue.equals("")
                  && !entryValue.toLowerCase().startsWith("project")) {

                // An id is accepted only when the value is all digits or "filter-" followed by
                // digits. Example: "10200" and "filter-10200" look up filter 10200, while
                // "jql-10200" gives null and no lookup.
                String oldFilterId = entryValue.replaceAll("\\D+", "");
                SearchRequest searchRequest =
                    oldFilterId.isEmpty()
                            || !(entryValue.equals(oldFilterId)
                                || entryValue.equals("filter-" + oldFilterId))
                        ? null
                        : searchRequestManager.getSearchRequestById(Long.parseLong(oldFilterId));

                if (searchRequest != null
                    && !savedFilterIds.contains(searchRequest.getId().toString())) {
                  Map<String, Object> filter = new HashMap<>();

                  savedFilterIds.add(searchRequest.getId().toString());
                  filter.put("id", searchRequest.getId().toString());
                  filter.put("name", searchRequest.getName());
                  filter.put(
                      "description",
                      searchRequest.getDescription() == null ? "" : searchRequest.getDescription());
                  filter.put("query", searchRequest.getQuery().getQueryString());
                  filter.put("owner", searchRequest.getOwnerUserName());
                  // The filter permission structure comes from ToolsHelper; on import each filter
                  // must carry a permissions object with a permissionsMap array or it is skipped.
                  filter.put("permissions", toolsHelper.getJqlFilterPermissions(searchRequest));
                  savedFilters.add(filter);
                }
              }
            }
          }
        }
      }

      // savedFilters is always present, possibly empty, and import recreates each entry, keying
      // the id mapping by its "id".
      portalPageToFile.put("savedFilters", savedFilters);

      // The whole export map, including gadgets and savedFilters, is serialised with Gson before
      // encryption.
      String gsonString =
          new Gson().toJson(portalPageToFile, new TypeToken<HashMap>() {}.getType());

      response.put("name", portalPageToFile.get("name"));
      response.put("id", portalPageToFile.get("id"));
      // Import expects an uploaded JSON file whose "extender-dashboard" field holds a string that
      // toolsHelper.decrypt turns back into this JSON.
      response.put("storage", toolsHelper.encrypt(gsonString));
      // The same content is also returned unencrypted for display.
      response.put("storage_json", portalPageToFile);
    } else {
      // A single-page request returns the page's fields directly, with no dashboards array or
      // paging fields.
      Map<String, Object> map = portalPageArrayList.get(0);
      for (Map.Entry<String, Object> entry : map.entrySet()) {
        response.put(entry.getKey(), entry.getValue());
      }
    }

    return response;
  }

  /**
   * Takes multipart parts named "file" in two passes. The first pass reads parts without a file
   * name for an optional name override in the form "dashboardName@@<name>". The second pass
   * imports the first part that has a file name: every path through that part returns, so any
   * later named parts are never read. When no part has a file name, the loop ends with the "choose
   * a file" error.
   */
  @POST
  @Path("/import/file")
  @Consumes(MediaType.MULTIPART_FORM_DATA)
  @Produces({MediaType.APPLICATION_JSON})
  public Response importDashboardFromFile(
      @MultipartFormParam("file") Collection<CommonsFileUploadFilePart> fileParts) {

    if (!toolsHelper.isJiraAdministrator()) return toolsHelper.permissionViolation();

    if (!toolsHelper.isLicenseIsValid()) return toolsHelper.licenseIsInvalid();

    Map<String, Object> response = new HashMap<>();
    response.put("status", "error");

    String dashboardName = "";

    for (CommonsFileUploadFilePart filePart : fileParts) {
      // Parts that have a file name are skipped here; only nameless parts are read for the
      // override.
      if (filePart != null && filePart.getName() != null) continue;

      try (InputStream inputStream = filePart.getInputStream()) {
        String fileContent = IOUtils.toString(inputStream, StandardCharsets.UTF_8);

        // Example: "dashboardName@@Team board" gives "Team board". split takes only the text
        // between the first and second "@@", and a later matching part replaces an earlier one.
        if (fileContent.startsWith("dashboardName@@")
            && !fileContent.equals("dashboardName@@")) {
          dashboardName = fileContent.split("@@")[1];
        }
      } catch (IOException e) {
        if (log.isDebugEnabled()) log.debug("exception: " + e.getMessage());
      }
    }

    for (CommonsFileUploadFilePart filePart : fileParts) {
      if (log.isDebugEnabled()) log.debug("file: " + filePart.getName());

      try (InputStream inputStream = filePart.getInputStream()) {
        String fileContent = IOUtils.toString(inputStream, StandardCharsets.UTF_8);

        if (log.isDebugEnabled()) log.debug("fileContent: " + fileContent);

        if (filePart != null && filePart.getName() != null) {
          // A named part that is not a JSON object throws JSONException and is answered with the
          // "attach correct file" message by the catch below.
          JSONObject fileJsonObject = new JSONObject(fileContent);

          // isNull is true both when the key is absent and when it holds JSON null.
          if (fileJsonObject.isNull("extender-dashboard")) {
            // It is not dashboard
            response.put("message", "Please attach correct dashboard *.ejson file.");
            return Response.serverError().entity(response).build();
          }

          PortalPage newPortalPage = null;
          JSONObject jsonObject = null;

          Map<String, String> filterMapping = new HashMap<>();

          ArrayList<Map<String, String>> addedFilters = new ArrayList<>();

          ArrayList<Integer> failedGadgets = new ArrayList<>();

          // Any failure in this block, such as a decrypt error or a missing owner key, is only
          // logged. If it happens before the page is created, newPortalPage stays null and the
          // request ends with the generic import error.
          try {
            if (log.isDebugEnabled())
              log.debug(
                  "fileJsonObject.getString " + fileJsonObject.getString("extender-dashboard"));
            if (log.isDebugEnabled())
              log.debug(
                  "decrypt "
                      + toolsHelper.decrypt(fileJsonObject.getString("extender-dashboard")));

            jsonObject =
                new JSONObject(
                    toolsHelper.decrypt(fileJsonObject.getString("extender-dashboard")));

            // A name override from the form wins; otherwise the exported page name is used. Either
            // one is trimmed for the uniqueness check and for creation.
            if (dashboardName.equals("")) dashboardName = jsonObject.get("name").toString();

            // The exported owner is used when that user exists here, otherwise the importing user;
            // the same choice is repeated as an argument to createPortalPage.
            ApplicationUser applicationUser =
                toolsHelper.getUserByName(jsonObject.getString("owner")) != null
                    ? toolsHelper.getUserByName(jsonObject.getString("owner"))
                    : ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();

            if (log.isDebugEnabled()) log.debug("applicationUser " + applicationUser);
            if (log.isDebugEnabled()) log.debug("dashboardName " + dashboardName);

            if (defaultPortalPageManager.getPortalPageByName(applicationUser, dashboardName.trim())
                != null) {
              response.put(
                  "message",
                  "Dashboard '"
                      + dashboardName
                      + "' for user '"
                      + applicationUser.getDisplayName()
                      + " ("
                      + applicationUser.getUsername()
                      + ")' already exist."
                      + " Please enter a different dashboard name below.");
              return Response.serverError().entity(response).build();
            }

            // The "file" type makes createPortalPage read layout.layoutOption and the exported
            // permissions list. The page is created before the filters, and the gadgets are added
            // only after all filters, so the id mapping is complete when gadgets are built.
            newPortalPage =
                createPortalPage(
                    "file",
                    dashboardName.trim(),
                    toolsHelper.getUserByName(jsonObject.getString("owner")) != null
                        ? toolsHelper.getUserByName(jsonObject.getString("owner"))
                        : ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser(),
                    jsonObject);

            if (jsonObject.has("savedFilters")) {
              JSONArray newFilters = new JSONArray();
              try {
                newFilters = jsonObject.getJSONArray("savedFilters");
              } catch (Exception ex) {
                if (log.isDebugEnabled())
                  log.debug("exception GET FILTERS " + ExceptionUtils.getStackTrace(ex));
              }

              // Each filter sits in its own try, so one bad entry is logged and skipped; gadgets
              // that reference it keep the old id because no mapping entry is added.
              for (int i = 0; i < newFilters.length(); i++) {
                try {
                  JSONObject gadgetObject = newFilters.getJSONObject(i);
                  // Only the query string is carried over; a missing "query" gives an empty query.
                  QueryImpl impl =
                      new QueryImpl(
                          null, null, gadgetObject.has("query") ? gadgetObject.getString("query") : "");

                  ApplicationUser jqlOwner =
                      toolsHelper.getUserByName(gadgetObject.getString("owner")) == null
                          ? ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser()
                          : toolsHelper.getUserByName(gadgetObject.getString("owner"));
                  String jqlName = gadgetObject.getString("name");
                  String jqlDescription = gadgetObject.has("description") ? gadgetObject.getString("description") : "";

                  // A name clash for the same owner appends " - " and the current time in
                  // milliseconds instead of failing.
                  if (searchRequestManager.getOwnedSearchRequestByName(jqlOwner, jqlName) != null) {
                    jqlName = jqlName.trim() + " - " + new Date().getTime();
                  }

                  SearchRequest temporarySearchRequest =
                      new SearchRequest(
                          impl,
                          jqlOwner,
                          jqlName,
                          jqlDescription);

                  if (log.isDebugEnabled()) log.debug("addJQL query " + impl.getQueryString());
                  if (log.isDebugEnabled()) log.debug("addJQL jqlOwner " + jqlOwner);
                  if (log.isDebugEnabled()) log.debug("addJQL jqlName " + jqlName);
                  if (log.isDebugEnabled()) log.debug("addJQL jqlDescription " + jqlDescription);

                  // These lookups run before create, so a filter without a permissions object
                  // holding a permissionsMap array is never created.
                  JSONObject gadgetObjectPermissions =
                      gadgetObject.getJSONObject("permissions");

                  JSONArray gadgetObjectPermissionArray =
                      gadgetObjectPermissions.getJSONArray("permissionsMap");

                  SharedEntity.SharePermissions sharePermissions = null;
                  // An empty array leaves sharePermissions null, so the filter keeps whatever
                  // sharing create gave it.
                  if (gadgetObjectPermissionArray.length() > 0) {

                    Set<SharePermission> permissions =
                        new HashSet<>(gadgetObjectPermissionArray.length());

                    for (int j = 0; j < gadgetObjectPermissionArray.length(); j++) {

                      JSONObject permissionObject =
                          (JSONObject) gadgetObjectPermissionArray.get(j);

                      if (log.isDebugEnabled())
                        log.debug(
                            "addJQL permission type " + permissionObject.getString("type"));
                      if (log.isDebugEnabled())
                        log.debug(
                            "addJQL param1 "
                                + (permissionObject.has("param1")
                                    ? permissionObject.getString("param1")
                                    : "null"));
                      if (log.isDebugEnabled())
                        log.debug(
                            "addJQL param2 "
                                + (permissionObject.has("param2")
                                    ? permissionObject.getString("param2")
                                    : "null"));
                      if (log.isDebugEnabled())
                        log.debug(
                            "addJQL hasEditRights "
                                + (permissionObject.getBoolean("hasEditRights")
                                    ? ShareRights.VIEW_EDIT
                                    : ShareRights.VIEW));

                      // Here the exported type string becomes the ShareType.Name directly, without
                      // the case mapping that createPortalPage uses, and hasEditRights must be a
                      // boolean or the whole filter is skipped.
                      permissions.add(
                          new SharePermissionImpl(
                              new ShareType.Name(permissionObject.getString("type")),
                              permissionObject.has("param1")
                                  ? permissionObject.getString("param1")
                                  : null,
                              permissionObject.has("param2")
                                  ? permissionObject.getString("param2")
                                  : null,
                              permissionObject.getBoolean("hasEditRights")
                                  ? ShareRights.VIEW_EDIT
                                  : ShareRights.VIEW));
                    }

                    sharePermissions =
                        new SharedEntity.SharePermissions(permissions);
                  }

                  // Sharing is applied after creation with an update made as the filter owner.
                  SearchRequest createdSearchRequest = searchRequestManager.create(temporarySearchRequest);

                  if (sharePermissions != null) {
                    createdSearchRequest.setPermissions(sharePermissions);
                    searchRequestManager.update(jqlOwner, createdSearchRequest);
                  }

                  if (createdSearchRequest != null) {
                    Map<String, String> filterMap = new HashMap<>();
                    filterMap.put("id", createdSearchRequest.getId().toString());
                    filterMap.put("name", createdSearchRequest.getName());
                    filterMap.put("query", createdSearchRequest.getQuery().getQueryString());
                    addedFilters.add(filterMap);
                    // Keyed by the exported filter id, which is what addGadget looks up when it
                    // rewrites gadget preferences.
                    filterMapping.put(
                        gadgetObject.getString("id"),
                        createdSearchRequest.getId().toString());
                  }
                } catch (Exception ex) {
                  if (log.isDebugEnabled())
                    log.debug("exception ADD FILTER(" + i + ") " + ExceptionUtils.getStackTrace(ex));
                }
              }
            }
          } catch (Exception ex) {
            if (log.isDebugEnabled())
              log.debug("exception CREATING DASHBOARD " + ExceptionUtils.getStackTrace(ex));
          }

          // Gadgets are added only once the page exists. Each gadget's index goes into
          // failedGadgets when addGadget returns null or throws, and the remaining gadgets are
          // still attempted.
          if (newPortalPage != null) {
            JSONArray newGadgets = new JSONArray();
            if (jsonObject.has("gadgets")) {
              try {
                newGadgets = jsonObject.getJSONArray("gadgets");
              } catch (Exception ex) {
                if (log.isDebugEnabled())
                  log.debug("exception GET GADGETS " + ExceptionUtils.getStackTrace(ex));
              }

              // Passing filterMapping makes addGadget point filter preferences at the recreated
              // filters.
              long newPortalPageId = newPortalPage.getId();

              for (int i = 0; i < newGadgets.length(); i++) {
                try {
                  JSONObject gadgetObject = newGadgets.getJSONObject(i);
                  if (this.addGadget(newPortalPageId, gadgetObject, filterMapping) == null)
                    failedGadgets.add(i);
                } catch (Exception ex) {
                  failedGadgets.add(i);
                  log.warn("exception ADD GADGET(" + i + ") " + ExceptionUtils.getStackTrace(ex));
                }
              }
            }
          }

          // A created page counts as success even when some filters or gadgets failed; those
          // appear only through the filters and failedGadgets lists.
          if (newPortalPage != null) {
            response.put("status", "ok");
            response.put("id", newPortalPage.getId());
            response.put("name", dashboardName);
            response.put("filters", addedFilters);
            response.put("failedGadgets", failedGadgets);
            return Response.ok(response).build();
          }

          // Reached only when page creation did not happen, for example because of a decrypt error
          // or a missing owner.
          response.put("message", "Error while importing dashboard from file");
          return Response.serverError().entity(response).build();
        } else {
          // part without a file name carries only the dashboard name, already read above
          if (log.isDebugEnabled()) log.debug("fileContent end");
        }
      } catch (IOException | JSONException e) {
        // An unreadable stream or non-JSON content in the named part ends the request with this
        // error.
        if (log.isDebugEnabled()) log.debug("exception: " + e.getMessage());

        response.put("message", "Please attach correct dashboard *.ejson file.");
        return Response.serverError().entity(response).build();
      }
    }

    // Reached only when no uploaded part had a file name.
    response.put("message", "Please choose any dashboard *.ejson file.");
    return Response.serverError().entity(response).build();
  }

  /**
   * Check portal page exist
   *
   * @param portalPageId ID portal page integer
   * @return boolean
   */
  private boolean portalPageExist(Integer portalPageId) {
    // A page exists when the lookup returns non-null; the Integer is unboxed, so a null id throws
    // instead of returning false.
    return defaultPortalPageManager.getPortalPageById(portalPageId.longValue()) != null;
  }
}
