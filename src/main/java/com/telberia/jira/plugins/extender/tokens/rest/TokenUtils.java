/*
 * REST resource under /tokenTools that lets Jira administrators list, create, edit and delete
 * access tokens, and switch two container-wide settings. Every endpoint checks for administrator
 * rights first. Each changing endpoint reads the whole TokenContainer from ToolsHelper, alters it
 * in memory and writes the whole container back with saveTokens. Tokens are identified by their
 * token string, and new ones get a random 32-character string unless the caller supplies one.
 * Multi-line limitTo text is stored with its line breaks turned into <br>.
 */
package com.telberia.jira.plugins.extender.tokens.rest;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;
import com.telberia.jira.plugins.extender.tokens.model.Token;
import com.telberia.jira.plugins.extender.tokens.model.TokenContainer;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.log4j.Logger;

@Path("/tokenTools")
public class TokenUtils {

    private static final Logger log = Logger.getLogger(TokenUtils.class);
    private final ToolsHelper toolsHelper;

    public TokenUtils(ToolsHelper toolsHelper) {
        this.toolsHelper = toolsHelper;
    }

    @DELETE
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/delete")
    public Response clear(String jsonString, @Context HttpServletRequest request) throws JSONException {
        if (!toolsHelper.isJiraAdministrator()) {
            return toolsHelper.permissionViolation();
        }

        JSONObject jsonObject = new JSONObject(jsonString);
        String stringToken = jsonObject.getString("token");

        // The list is rebuilt without any token whose string equals the given one, so all
        // duplicates are dropped. An unknown string saves the list unchanged and still returns
        // 200.
        TokenContainer tokenContainer = toolsHelper.getSavedTokens();
        ArrayList<Token> tokens = tokenContainer.getTokens();
        ArrayList<Token> newTokens = new ArrayList<>();
        for (Token token : tokens) {
            if (!token.getToken().equals(stringToken)) {
                newTokens.add(token);
            }
        }
        tokenContainer.setTokens(newTokens);
        toolsHelper.saveTokens(tokenContainer);
        return Response.ok().build();
    }

    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/get")
    public Response getTokens(@Context HttpServletRequest request) {
        if (!toolsHelper.isJiraAdministrator()) {
            return toolsHelper.permissionViolation();
        }
        Map<String, Object> response = new HashMap<>();

        TokenContainer tokenContainer = toolsHelper.getSavedTokens();

        ArrayList<Token> tokens = tokenContainer.getTokens();
        ArrayList<HashMap<String, Object>> arrayTokens = new ArrayList<>();

        for (Token token : tokens) {
            HashMap<String, Object> tokenMap = new HashMap<>();

            // Null text fields are sent as empty strings so the client always gets a string. The
            // user and userKey fields are passed as stored and may be null.
            tokenMap.put("dateCreated", token.getDateCreated() == null ? "" : token.getDateCreated());
            tokenMap.put("label", token.getLabel() == null ? "" : token.getLabel());
            tokenMap.put("limitTo", token.getLimitTo() == null ? "" : token.getLimitTo());
            tokenMap.put("token", token.getToken() == null ? "" : token.getToken());
            tokenMap.put("user", token.getUser());
            tokenMap.put("userKey", token.getUserKey());
            // Until a user is resolved below, the display name holds the stored key.
            tokenMap.put("userDisplayName", token.getUserKey());

            // The lookup is skipped for null, empty and "not found" keys. When the key resolves,
            // the live username and display name replace the stored values, with " (Inactive)"
            // appended for deactivated users, as in "Display (Inactive)".
            if (token.getUserKey() != null && !token.getUserKey().equals("") && !token.getUserKey().equals("not found")) {
                ApplicationUser applicationUser = toolsHelper.getUserByKey(token.getUserKey());
                if (applicationUser != null) {
                    tokenMap.put("user", applicationUser.getUsername());
                    tokenMap.put("userDisplayName", applicationUser.getDisplayName() + (applicationUser.isActive() ? "" : " (Inactive)"));
                }
            }

            tokenMap.put("validUntil", token.getValidUntil() == null ? "" : token.getValidUntil());

            // The usage fields ip, lastUsed and counter appear only while the container collects
            // usage details.
            if (tokenContainer.getCollectUsageDetails()) {
                tokenMap.put("ip", token.getIp() == null ? "" : token.getIp());
                tokenMap.put("lastUsed", token.getLastUsed() == null ? "" : token.getLastUsed());
                tokenMap.put("counter", token.getCounter());
            }

            arrayTokens.add(tokenMap);
        }

        // An empty list answers with status "empty" and leaves out the tokens key. Both settings
        // flags are sent in either case.
        if (tokenContainer.getTokens().isEmpty()) {
            response.put("status", "empty");
        } else {
            response.put("status", "ok");
            response.put("tokens", arrayTokens);
        }
        response.put("collectUsageDetails", tokenContainer.getCollectUsageDetails());
        response.put("addAuditRecord", tokenContainer.getAddAuditRecord());
        return Response.ok(response).build();
    }

    @POST
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/edit")
    public Response editToken(String jsonString, @Context HttpServletRequest request) throws JSONException {
        if (!toolsHelper.isJiraAdministrator()) {
            return toolsHelper.permissionViolation();
        }
        JSONObject jsonObject = new JSONObject(jsonString);

        // A key that is present but holds an empty string also counts as missing and gets the
        // fieldRequired response for that field.
        if (!jsonObject.has("token") || jsonObject.getString("token").equals("")) {
            return toolsHelper.fieldRequired("token");
        }
        if (!jsonObject.has("label") || jsonObject.getString("label").equals("")) {
            return toolsHelper.fieldRequired("label");
        }
        String stringToken = jsonObject.getString("token");

        TokenContainer tokenContainer = toolsHelper.getSavedTokens();
        ArrayList<Token> tokens = tokenContainer.getTokens();
        ArrayList<Token> newTokens = new ArrayList<>();
        // Every token is copied to the new list in its original order, and only matching ones are
        // changed. All duplicates of the string get the same edit, and an unknown string saves the
        // list unchanged.
        for (Token token : tokens) {
            if (token.getToken().equals(stringToken)) {
                token.setLabel(jsonObject.getString("label"));

                // limitTo is changed only when its key is present. Leaving the key out keeps the
                // old value, while sending "" clears it.
                if (jsonObject.has("limitTo")) {
                    String limitTo = jsonObject.getString("limitTo");
                    if (!limitTo.equals("")) {
                        // The first replaceAll pattern matches a literal backslash followed by n,
                        // and the second matches a real newline. Both become <br>, so a,
                        // backslash, n, b turns into a<br>b.
                        if (limitTo.contains("\\n") || limitTo.contains("\\\\n") || limitTo.contains("\n")) {
                            limitTo = limitTo.replaceAll("\\\\n", "<br>").replaceAll("\\n", "<br>");
                        }
                    }
                    token.setLimitTo(limitTo);
                }
            }
            newTokens.add(token);
        }
        tokenContainer.setTokens(newTokens);
        toolsHelper.saveTokens(tokenContainer);
        return Response.ok().build();
    }

    @POST
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/set")
    public Response setTokens(String jsonString, @Context HttpServletRequest request) throws JSONException {
        if (!toolsHelper.isJiraAdministrator()) {
            return toolsHelper.permissionViolation();
        }
        JSONObject jsonObject = new JSONObject(jsonString);

        // The body selects one of three actions. collectUsageDetails wins when both flags are
        // present, addAuditRecord applies otherwise, and any other body creates a token.
        if (jsonObject.has("collectUsageDetails")) {
            TokenContainer tokenContainer = toolsHelper.getSavedTokens();
            tokenContainer.setCollectUsageDetails(jsonObject.getBoolean("collectUsageDetails"));
            toolsHelper.saveTokens(tokenContainer);
            return Response.ok().build();
        } else if (jsonObject.has("addAuditRecord")) {
            TokenContainer tokenContainer = toolsHelper.getSavedTokens();
            tokenContainer.setAddAuditRecord(jsonObject.getBoolean("addAuditRecord"));
            toolsHelper.saveTokens(tokenContainer);
            return Response.ok().build();
        } else {
            String label = "";
            String userName = "";
            String stringToken = "";
            String daysUntilExpiry = "";
            String limitTo = "";

            // isNull is true for an absent key as well as for JSON null. So label is required and
            // must be non-empty, while the other fields fall back to empty strings.
            if (jsonObject.isNull("label") || jsonObject.getString("label").equals("")) {
                return toolsHelper.fieldRequired("label");
            }
            label = jsonObject.getString("label");

            if (!jsonObject.isNull("userName")) {
                userName = jsonObject.getString("userName");
            }
            if (!jsonObject.isNull("limitTo")) {
                limitTo = jsonObject.getString("limitTo");
            }
            if (!jsonObject.isNull("daysUntilExpiry")) {
                daysUntilExpiry = jsonObject.getString("daysUntilExpiry");
            }
            if (!jsonObject.isNull("token")) {
                stringToken = jsonObject.getString("token");
            }
            // An empty or absent token string gets a generated one, and a caller-supplied value is
            // kept as given.
            if (stringToken.equals("")) {
                stringToken = generateToken();
            }

            if (!limitTo.equals("")) {
                if (limitTo.contains("\\n") || limitTo.contains("\\\\n") || limitTo.contains("\n")) {
                    limitTo = limitTo.replaceAll("\\\\n", "<br>").replaceAll("\\n", "<br>");
                }
            }

            String userKey = "";
            // A given user name must resolve to an existing user; otherwise the request fails with
            // a 500 and a message before anything is saved. An empty name leaves the key empty.
            if (userName.equals("")) {
                userKey = "";
            } else {
                ApplicationUser applicationUser = toolsHelper.getUserByName(userName);
                if (applicationUser != null) {
                    userKey = applicationUser.getKey();
                } else {
                    Map<String, Object> response = new HashMap<>();
                    response.put("message", "User '" + userName + "' does not exist");
                    return Response.serverError().entity(response).build();
                }
            }
            if (log.isDebugEnabled()) {
                log.debug("userKey " + userKey);
                log.debug("userName " + userName);
                log.debug("daysUntilExpiry " + daysUntilExpiry);
                log.debug("limitTo " + limitTo);
            }

            TokenContainer tokenContainer = toolsHelper.getSavedTokens();
            ArrayList<Token> tokens = tokenContainer.getTokens();

            Date date = null;
            // Expiry is set only when isNumeric accepts daysUntilExpiry, counting days from the
            // current moment, so "30" gives now plus 30 days. Otherwise validUntil stays null.
            if (toolsHelper.isNumeric(daysUntilExpiry)) {
                Calendar c = Calendar.getInstance(); // this takes current date
                c.add(Calendar.DAY_OF_MONTH, Integer.parseInt(daysUntilExpiry));
                date = c.getTime();
            }

            Token token = new Token(label, userName, userKey, stringToken, date, limitTo);
            // The new token is appended without checking whether another token already has the
            // same string.
            tokens.add(token);
            tokenContainer.setTokens(tokens);
            toolsHelper.saveTokens(tokenContainer);

            return Response.ok().build();
        }
    }

    /**
     * Draws 32 characters from ASCII letters and digits, using SecureRandom as the source. Passing
     * 0 for both start and end makes RandomStringUtils use its default character range, filtered
     * to letters and numbers.
     */
    private String generateToken() {
        int length = 32;
        boolean useLetters = true;
        boolean useNumbers = true;
        return RandomStringUtils.random(length, 0, 0, useLetters, useNumbers, null, new SecureRandom());
    }

}
