/*
 * Exposes a REST resource under /confluence that lists the Confluence application links, searches
 * spaces and pages through one chosen link, and updates or creates pages there. Every endpoint
 * first asks toolsHelper whether the license is valid. Endpoints that take an applicationId then
 * scan all Confluence links for that id and send authenticated requests through the link's request
 * factory. Responses from Confluence arrive in lambda handlers that cannot reassign locals, so
 * they write results into final maps that the method reads after execute returns. Pages that are
 * saved successfully are then labelled by addLabelToPage.
 */
package com.telberia.jira.plugins.extender.confluence;

import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.applinks.api.ApplicationLinkRequest;
import com.atlassian.applinks.api.ApplicationLinkRequestFactory;
import com.atlassian.applinks.api.ApplicationLinkService;
import com.atlassian.applinks.api.CredentialsRequiredException;
import com.atlassian.applinks.api.application.confluence.ConfluenceApplicationType;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.sal.api.net.Request;
import com.atlassian.sal.api.net.ResponseException;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;

@Path("/confluence")
public class ConfluenceConnector {
    /**
     * Supplies the license check, the ready-made license, required-field and not-found responses,
     * and the URI component encoding used when building request paths.
     */
    private final ToolsHelper toolsHelper;
    private static final Logger log = Logger.getLogger(ConfluenceConnector.class);
    /**
     * 300000 ms is five minutes; it is set as the connection timeout on every outgoing request
     * except the label request in addLabelToPage.
     */
    private final int timeoutTimeMs = 300000;
    /**
     * Fetched from the ComponentLocator in the constructor rather than passed in, and used by
     * every endpoint to enumerate Confluence links.
     */
    private final ApplicationLinkService applicationLinkService;


    public ConfluenceConnector(ToolsHelper toolsHelper){
        this.toolsHelper = toolsHelper;
        // Only toolsHelper comes through the constructor; the link service is resolved here once
        // for the lifetime of the resource.
        this.applicationLinkService = ComponentLocator.getComponent(ApplicationLinkService.class);
    }
    @GET
    @Produces({ "application/json" })
    @Path("/links")
    public Response links(
            @Context HttpServletRequest request
    ){
        //==========check license=================
        if(!toolsHelper.isLicenseIsValid()){
            // Every endpoint returns this response before doing any other work whenever the
            // license check fails.
            return toolsHelper.licenseIsInvalid();
        }
        // The body has the shape {"links":[{name,id,displayUrl,isPrimary}, ...]}, and the list is
        // empty when no Confluence link is configured.
        Map<String, Object> response = new HashMap<>();
        List<Map<String,Object>> links = new ArrayList<>();

        // Only links whose type is Confluence are returned, so links to other application types
        // never appear.
        for (ApplicationLink applicationLink : applicationLinkService.getApplicationLinks(ConfluenceApplicationType.class)) {
            Map<String,Object> link = new HashMap<>();
            link.put("name",applicationLink.getName());
            // The string form of the link id is the value that clients send back as applicationId
            // to the other endpoints.
            link.put("id",applicationLink.getId().get());
            link.put("displayUrl",applicationLink.getDisplayUrl().toString());
            link.put("isPrimary",applicationLink.isPrimary());
            links.add(link);
        }

        response.put("links",links);
        return Response.ok(response).build();
    }

    @GET
    @Produces({ "application/json" })
    @Path("/spaces")
    public Response spaces(
            @QueryParam("query") String query,
            @QueryParam("applicationId") String applicationId,
            @Context HttpServletRequest request
    ){
        //==========check license=================
        if(!toolsHelper.isLicenseIsValid()){
            return toolsHelper.licenseIsInvalid();
        }

        // The scan below has no break, so if several links matched the same id, the last one would
        // be kept.
        ApplicationLink applicationLink = null;

        for (ApplicationLink confluenceLink : applicationLinkService.getApplicationLinks(ConfluenceApplicationType.class)) {
            if(confluenceLink.getId().get().equals(applicationId)){
                applicationLink = confluenceLink;
            }
        }

        final List<Map<String,String>> spaces = new ArrayList<>();
        Map<String, Object> response = new HashMap<>();

        // An unknown or absent applicationId is not an error here: the reply is 200 with an empty
        // results list and no status key.
        if(applicationLink == null){
            response.put("results",new ArrayList<>());
            return Response.ok(response).build();
        }else{
            // Status starts as done and is switched to error only by the handler when Confluence
            // answers with a non-200 code.
            response.put("status","done");
            //get confluence spaces

            final ApplicationLinkRequestFactory applicationLinkRequestFactory = applicationLink.createAuthenticatedRequestFactory();
            //use settings Map to pass data out of the response handler
            final Map<String,Integer> settings = new HashMap<>();
            // The handler lambda can only capture effectively final locals, so this map carries
            // the continue flag out of it: 1 means request the next page, 0 means stop.
            settings.put("requestNewPage",1);
            // Spaces are fetched 200 at a time, and requestStart moves forward by the same amount
            // after each call.
            int requestLimit = 200;
            int requestStart = 0;

            try {
                //while for pagination in received json
                while(settings.get("requestNewPage").intValue() == 1){
                    if(log.isDebugEnabled()){
                        // The logged path is the same one requested below, with expand=icon so
                        // each space carries its icon object.
                        log.debug("CALL - "+"rest/api/space?limit="+requestLimit+"&start="+requestStart+"&expand=icon");
                    }
                    //create request
                    applicationLinkRequestFactory.createRequest(Request.MethodType.GET,"rest/api/space?limit="+requestLimit+"&start="+requestStart+"&expand=icon")
                            .setConnectionTimeout(timeoutTimeMs)
                            .addHeader("Content-Type", "application/json")
                            //execute request
                            .execute(factoryResponse -> {
                                //if status = 200
                                if (factoryResponse.getStatusCode() == HttpURLConnection.HTTP_OK) {
                                    JSONObject jsonObject;
                                    try {
                                        // The body is expected to hold a results array of spaces;
                                        // a missing array throws JSONException and ends the
                                        // paging.
                                        jsonObject = new JSONObject(factoryResponse.getResponseBodyAsString());
                                        JSONArray jsonArray = jsonObject.getJSONArray("results");
                                        //if result empty - stop next request (pagination)
                                        if(jsonArray.length() == 0){
                                            // An empty page is the only end-of-data signal, so a
                                            // short last page costs one extra call: with 250
                                            // spaces, starts 0, 200 and 400 return 200, 50 and 0
                                            // results, three requests in total.
                                            settings.put("requestNewPage",0);
                                        }
                                        //foreach result
                                        for(int i=0;i<jsonArray.length();i++){
                                            JSONObject space = jsonArray.getJSONObject(i);
                                            //if query = "" or query match space key or space name
                                            if(space.getString("key").toLowerCase().contains(query.toLowerCase()) ||
                                                    space.getString("name").toLowerCase().contains(query.toLowerCase())){
                                                Map<String,String> spaceParams = new HashMap<>();
                                                spaceParams.put("key",space.getString("key"));
                                                spaceParams.put("name",space.getString("name"));
                                                // When a space has no icon object the icon entry is
                                                // an empty string, otherwise it is the icon's path,
                                                // or empty if the path is absent.
                                                spaceParams.put("icon",space.optJSONObject("icon") != null ? space.optJSONObject("icon").optString("path") : "");
                                                // Matching spaces are collected in the order
                                                // Confluence returns them across pages.
                                                spaces.add(spaceParams);
                                            }
                                            //if spaces.size() >= 50
                                            if(spaces.size() >= 50){
                                                //limit reached - stop next request (pagination)
                                                settings.put("requestNewPage",0);
                                                // The limit is checked after every space, so the
                                                // list never grows past 50; the return ends only
                                                // this handler, and the loop then stops because the
                                                // flag is 0.
                                                return;
                                            }
                                        }
                                    } catch (JSONException e) {
                                        // A body that fails to parse ends paging but keeps the
                                        // spaces already gathered, and the status stays done.
                                        settings.put("requestNewPage",0);
                                        return;
                                    }
                                } else {
                                    // On a non-200 answer, paging stops, status becomes error, and
                                    // spaces from earlier successful pages are still returned.
                                    settings.put("requestNewPage", 0);
                                    response.put("status","error");
                                    JSONObject jsonObject;
                                    try {
                                        jsonObject = new JSONObject(factoryResponse.getResponseBodyAsString());
                                        // The error message is copied from Confluence's message
                                        // field when the body parses and has one.
                                        response.put("message",jsonObject.getString("message"));
                                    } catch (JSONException e) {
                                        // If the error body is not JSON or has no message, the
                                        // response carries status error without a message.
                                        return;
                                    }
                                }
                            });
                    // The offset advances even after the handler sets the stop flag; that value is
                    // simply never used.
                    requestStart = requestStart+200;
                }

            } catch (Exception e1) {
                //error
                response.put("results",new ArrayList<>());
                // Any exception from building or executing the request yields empty results while
                // the status keeps whatever value it had, usually done.
                return Response.ok(response).build();
            }
        }
        // Results hold at most 50 spaces, each with key, name and icon.
        response.put("results",spaces);
        return Response.ok(response).build();
    }

    @GET
    @Produces({ "application/json" })
    @Path("/pages")
    public Response pages(
            @QueryParam("query") String query,
            @QueryParam("applicationId") String applicationId,
            @QueryParam("spaceKey") String spaceKey,
            @Context HttpServletRequest request
    ) throws JSONException {
        //==========check license=================
        if(!toolsHelper.isLicenseIsValid()){
            // Same license gate as the other endpoints.
            return toolsHelper.licenseIsInvalid();
        }

        // The link lookup scans all Confluence links and keeps the last one whose id equals
        // applicationId.
        ApplicationLink applicationLink = null;
        for (ApplicationLink confluenceLink : applicationLinkService.getApplicationLinks(ConfluenceApplicationType.class)) {
            if(confluenceLink.getId().get().equals(applicationId)){
                applicationLink = confluenceLink;
            }
        }

        Map<String, Object> response = new HashMap<>();
        if(applicationLink == null){
            // An unknown link gives 200 with empty results, matching the spaces endpoint.
            response.put("results",new ArrayList<>());
            return Response.ok(response).build();
        }else{
            final ApplicationLinkRequestFactory applicationLinkRequestFactory = applicationLink.createAuthenticatedRequestFactory();
            // Holds either Confluence's raw body or the marker error under the key json, written
            // by the handler or the catch below.
            final Map<String,String> requestResponse = new HashMap<>();
            if(log.isDebugEnabled()){
                log.debug("CALL - "+"rest/api/content/search?cql=(type%20=%20page%20and%20space%20=%20%22"+toolsHelper.encodeURIComponent(spaceKey)+"%22%20and%20title%20~%20%22"+toolsHelper.encodeURIComponent(query)+"*%22)&limit=50&expand=version");
            }
            try{
                // The CQL asks for pages in the quoted space whose title matches the query
                // followed by a wildcard, limited to 50 results; both inputs are passed through
                // encodeURIComponent before they are put into the URL.
                applicationLinkRequestFactory.createRequest(Request.MethodType.GET,"rest/api/content/search?cql=(type%20=%20page%20and%20space%20=%20%22"+toolsHelper.encodeURIComponent(spaceKey)+"%22%20and%20title%20~%20%22"+toolsHelper.encodeURIComponent(query)+"*%22)&limit=50")
                        .setConnectionTimeout(timeoutTimeMs)
                        .addHeader("Content-Type", "application/json")
                        .execute(factoryResponse -> {
                            //if status = 200
                            if (factoryResponse.getStatusCode() == HttpURLConnection.HTTP_OK) {
                                // The body is stored unparsed; it is parsed only after execute
                                // returns.
                                requestResponse.put("json",factoryResponse.getResponseBodyAsString());
                            } else {
                                //error
                                requestResponse.put("json","error");
                            }
                        });
            }catch (Exception exception){
                // Failures to build or send the request fall into the same error path as a non-200
                // reply.
                requestResponse.put("json","error");
            }


            // Every error case becomes 200 with an empty results list, so callers cannot tell a
            // failure from a search with no matches.
            if(requestResponse.get("json").equals("error")){
                response.put("results",new ArrayList<>());
                return Response.ok(response).build();
            }
            // On success the reply is Confluence's own JSON, parsed and written out again; a body
            // that is not JSON throws JSONException out of this method.
            JSONObject jsonObject = new JSONObject(requestResponse.get("json"));
            return Response.ok(jsonObject.toString()).build();
        }
    }

    @POST
    @Produces({ "application/json" })
    @Path("/updatePage")
    public Response updatePage(
            String jsonString
    ) throws JSONException, CredentialsRequiredException, ResponseException {
        //==========check license=================
        if(!toolsHelper.isLicenseIsValid()){
            // Same license gate as the other endpoints.
            return toolsHelper.licenseIsInvalid();
        }
        Map<String, Object> response = new HashMap<>();


//data from request json string
        JSONObject jsonObject = new JSONObject(jsonString);
        String content = "";
        String applicationId = "";
        String pageId = "";
        String pageTitle = "";


        // Fields are read in the order they are checked below, so the first missing key stops the
        // reads and is the one reported: with pageId absent, pageId and pageTitle stay empty and
        // fieldRequired("pageId") is returned.
        try {
            content = jsonObject.getString("content");
            applicationId = jsonObject.getString("applicationId");
            pageId = jsonObject.getString("pageId");
            pageTitle = jsonObject.getString("pageTitle");
        } catch (Exception ignore) {

        }
        // An empty string and a missing key are treated alike as a missing field.
        if (content.equals("")) {
            return toolsHelper.fieldRequired("content");
        }
        if (applicationId.equals("")) {
            return toolsHelper.fieldRequired("applicationId");
        }
        if (pageId.equals("")) {
            return toolsHelper.fieldRequired("pageId");
        }
        if (pageTitle.equals("")) {
            return toolsHelper.fieldRequired("pageTitle");
        }
        ApplicationLink applicationLink = null;

        for (ApplicationLink confluenceLink : applicationLinkService.getApplicationLinks(ConfluenceApplicationType.class)) {
            if(confluenceLink.getId().get().equals(applicationId)){
                applicationLink = confluenceLink;
            }
        }

        if (applicationLink == null) {
            // Unlike the search endpoints, an unknown link here is reported through
            // toolsHelper.notExist.
            return toolsHelper.notExist("Application link", applicationId);
        }


        // Both calls below share this factory and the requestResponse map, so the version read
        // must finish before the update is built.
        final ApplicationLinkRequestFactory applicationLinkRequestFactory = applicationLink.createAuthenticatedRequestFactory();
        final Map<String,String> requestResponse = new HashMap<>();
//get page version---------------------------------------------------
        if(log.isDebugEnabled()){
            log.debug("get version START");
        }
        // The current page is fetched first because the update must carry the next version number.
        applicationLinkRequestFactory.createRequest(Request.MethodType.GET,"rest/api/content/"+toolsHelper.encodeURIComponent(pageId))
                .setConnectionTimeout(timeoutTimeMs)
                .addHeader("Content-Type", "application/json")
                .execute(factoryResponse -> {
                    //if status = 200
                    if (factoryResponse.getStatusCode() == HttpURLConnection.HTTP_OK) {
                        try {
                            JSONObject versionJson = new JSONObject(factoryResponse.getResponseBodyAsString());
                            // Only version.number is kept, stored as a string because the map
                            // holds strings.
                            requestResponse.put("versionNumber",""+versionJson.getJSONObject("version").getInt("number"));
                        } catch (JSONException e) {
                            // A body that fails to parse is rethrown unchecked from inside the
                            // handler.
                            throw new RuntimeException(e);
                        }
                    } else {
                        //error
                        requestResponse.put("json","error");
                    }
                });
        // Without a version number no update is attempted and a generic error is returned with
        // status 200.
        if(requestResponse.get("versionNumber") == null){
            response.put("status","error");
            response.put("message","Internal Server Error - please check Jira and Confluence logs");
            return Response.ok(response).build();
        }
        // The stored string is turned back into a number; for example version 7 read here produces
        // an update sent with version 8.
        Integer versionNumber = Integer.parseInt(requestResponse.get("versionNumber")+"");
        if(log.isDebugEnabled()){
            log.debug("get version END");

        }

        if(log.isDebugEnabled()){
            log.debug("CALL - "+"rest/api/content/"+pageId);
            // The logged body is built exactly like the one sent below.
            log.debug("{\"id\": "+JSONObject.quote(pageId)+",\"type\": \"page\",\"version\": {\"number\": "+(versionNumber+1)+"},\"title\": "+JSONObject.quote(pageTitle)+",\"body\": {\"storage\": {\"value\": "+JSONObject.quote(content)+",\"representation\": \"storage\"}}}");

        }
        if(log.isDebugEnabled()){
            log.debug("update page START");
        }
        try{
            //create request
            applicationLinkRequestFactory.createRequest(Request.MethodType.PUT,"rest/api/content/"+toolsHelper.encodeURIComponent(pageId))
                    .setConnectionTimeout(timeoutTimeMs)
                    .addHeader("Content-Type", "application/json")
                    .setRequestBody("{\"id\": "+JSONObject.quote(pageId)+",\"type\": \"page\",\"version\": {\"number\": "+(versionNumber+1)+"},\"title\": "+JSONObject.quote(pageTitle)+",\"body\": {\"storage\": {\"value\": "+JSONObject.quote(content)+",\"representation\": \"storage\"}}}")
                            //execute request
                            .execute(factoryResponse -> {
                                //if status = 200
                                if (factoryResponse.getStatusCode() == HttpURLConnection.HTTP_OK) {
                                    requestResponse.put("status","done");
                                    requestResponse.put("response",factoryResponse.getResponseBodyAsString());
                                } else {
                                    requestResponse.put("status","error");
                                    requestResponse.put("response",factoryResponse.getResponseBodyAsString());
                                }
                            });
        }catch (Exception ex){
            // Any exception while sending the update becomes status error with the exception's
            // message appended.
            response.put("status","error");
            response.put("message","Internal Server Error - "+ex.getMessage());

            return Response.ok(response).build();
        }
        // The reply body is parsed whether the update succeeded or failed, so a non-JSON body
        // throws JSONException out of the method.
        JSONObject jsonResponse = new JSONObject(requestResponse.get("response"));

        if(log.isDebugEnabled()){
            log.debug("update page END");
        }
        response.put("status",requestResponse.get("status"));
        if(log.isDebugEnabled()){
            // Confluence's raw reply is echoed back to the caller only while debug logging is
            // enabled.
            response.put("responseJson",jsonResponse.toString());
        }
        if(requestResponse.get("status").equals("error")){
            //get error message
            String message = "Internal Server Error - please check Jira and Confluence logs";
            // Confluence's own message replaces the generic text only when it is present and not
            // empty.
            if (jsonResponse.has("message") && !jsonResponse.getString("message").equals("")) {
                message = jsonResponse.getString("message");
            }
            response.put("message",message);
        }else{
            // The label is added only after a successful update, and any failure there is
            // swallowed, so the reply stays done.
            addLabelToPage (applicationLinkRequestFactory,  pageId);
            response.put("message","done");
            JSONObject link = jsonResponse.getJSONObject("_links");
            // The page URL is built by joining _links.base and _links.webui from the update reply.
            response.put("pageLink",link.getString("base")+link.getString("webui"));
            response.put("pageName",jsonResponse.getString("title"));
        }
        return Response.ok(response).build();
    }

    @POST
    @Produces({ "application/json" })
    @Path("/createNewPage")
    public Response createNewPage(
            String jsonString
    ) throws JSONException, CredentialsRequiredException, ResponseException {
        //==========check license=================
        if(!toolsHelper.isLicenseIsValid()){
            // Same license gate as the other endpoints.
            return toolsHelper.licenseIsInvalid();
        }
        Map<String, Object> response = new HashMap<>();


//data from request json string
        JSONObject jsonObject = new JSONObject(jsonString);
        String content = "";
        String applicationId = "";
        String spaceKey = "";
        String parentPageId = "";
        String pageTitle = "";


        // As in updatePage, the read order matches the check order, so the first missing key is
        // the field reported.
        try {
            content = jsonObject.getString("content");
            applicationId = jsonObject.getString("applicationId");
            spaceKey = jsonObject.getString("spaceKey");
            parentPageId = jsonObject.getString("parentPageId");
            pageTitle = jsonObject.getString("pageTitle");
        } catch (Exception ignore) {

        }
        if (content.equals("")) {
            return toolsHelper.fieldRequired("content");
        }
        if (applicationId.equals("")) {
            return toolsHelper.fieldRequired("applicationId");
        }
        if (spaceKey.equals("")) {
            return toolsHelper.fieldRequired("spaceKey");
        }
        if (parentPageId.equals("")) {
            return toolsHelper.fieldRequired("parentPageId");
        }
        if (pageTitle.equals("")) {
            return toolsHelper.fieldRequired("pageTitle");
        }
        ApplicationLink applicationLink = null;

        for (ApplicationLink confluenceLink : applicationLinkService.getApplicationLinks(ConfluenceApplicationType.class)) {
            if(confluenceLink.getId().get().equals(applicationId)){
                applicationLink = confluenceLink;
            }
        }

        if (applicationLink == null) {
            return toolsHelper.notExist("Application link", applicationId);
        }


        // The POST below and the label call that follows share this authenticated factory.
        final ApplicationLinkRequestFactory applicationLinkRequestFactory = applicationLink.createAuthenticatedRequestFactory();
        final Map<String,String> requestResponse = new HashMap<>();

        if(log.isDebugEnabled()){
            log.debug("CALL - "+"rest/api/content");
            // The logged body is built exactly like the one sent below.
            log.debug("{\"type\": \"page\",\"title\": "+JSONObject.quote(pageTitle)+",\"space\": {\"key\": "+JSONObject.quote(spaceKey)+"},\"ancestors\": [{\"id\": "+parentPageId+"}],\"body\": {\"storage\": {\"value\": "+JSONObject.quote(content)+",\"representation\": \"storage\"}}}");
        }

        try{
            //create request
            applicationLinkRequestFactory.createRequest(Request.MethodType.POST,"rest/api/content")
                    .setConnectionTimeout(timeoutTimeMs)
                    .addHeader("Content-Type", "application/json")
                    .setRequestBody("{\"type\": \"page\",\"title\": "+JSONObject.quote(pageTitle)+",\"space\": {\"key\": "+JSONObject.quote(spaceKey)+"},\"ancestors\": [{\"id\": "+parentPageId+"}],\"body\": {\"storage\": {\"value\": "+JSONObject.quote(content)+",\"representation\": \"storage\"}}}")
                            //execute request
                            .execute(factoryResponse -> {
                                //if status = 200
                                if (factoryResponse.getStatusCode() == HttpURLConnection.HTTP_OK) {
                                    // Only 200 counts as success; any other status, including
                                    // other 2xx codes, takes the error path.
                                    requestResponse.put("status","done");
                                    requestResponse.put("response",factoryResponse.getResponseBodyAsString());
                                } else {
                                    requestResponse.put("status","error");
                                    requestResponse.put("response",factoryResponse.getResponseBodyAsString());
                                }
                            });
        }catch (Exception ex){
            // Any exception while sending the create request becomes status error with the
            // exception's message appended.
            response.put("status","error");
            response.put("message","Internal Server Error - "+ex.getMessage());

            return Response.ok(response).build();
        }
        // The reply is parsed in both outcomes; a non-JSON body throws JSONException out of the
        // method.
        JSONObject jsonResponse = new JSONObject(requestResponse.get("response"));

        response.put("status",requestResponse.get("status"));
        if(log.isDebugEnabled()){
            // As in updatePage, the raw reply is included only while debug logging is enabled.
            response.put("responseJson",jsonResponse.toString());
        }
        if(requestResponse.get("status").equals("error")){
            //get error message
            String message = "Internal Server Error - please check Jira and Confluence logs";
            if (jsonResponse.has("message") && !jsonResponse.getString("message").equals("")) {
                message = jsonResponse.getString("message");
            }
            response.put("message",message);
        }else{
            // The label is attached to the id Confluence gave the new page, read from the create
            // reply.
            addLabelToPage (applicationLinkRequestFactory,  jsonResponse.getString("id"));
            response.put("message","done");
            JSONObject link = jsonResponse.getJSONObject("_links");
            // The page URL is built by joining _links.base and _links.webui from the create reply.
            response.put("pageLink",link.getString("base")+link.getString("webui"));
            response.put("pageName",jsonResponse.getString("title"));
        }

        return Response.ok(response).build();
    }

    /**
     * Attaches the fixed label extender_project_documentation to the page. No connection timeout
     * is set here, the outcome is only written to the debug log, and every exception is swallowed,
     * so a failed label never changes the caller's response.
     */
    private void addLabelToPage (ApplicationLinkRequestFactory applicationLinkRequestFactory, String pageId){
//add label -------------------------------------------------
        try{
            applicationLinkRequestFactory.createRequest(Request.MethodType.POST,"rest/api/content/"+toolsHelper.encodeURIComponent(pageId)+"/label")
                    .addHeader("Content-Type", "application/json")
                    .setRequestBody("{\"name\": \"extender_project_documentation\" }")
                    .execute(factoryResponse -> {
                        //if status = 200
                        if (factoryResponse.getStatusCode() == HttpURLConnection.HTTP_OK) {
                            if(log.isDebugEnabled()){
                                log.debug("addLabelToPage DONE");
                            }
                        } else {
                            if(log.isDebugEnabled()){
                                log.debug("addLabelToPage ERROR");
                            }

                        }
                    });
        }catch (Exception ignore){

        }
    }

}
