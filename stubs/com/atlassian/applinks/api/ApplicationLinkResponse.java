// Stand-in for the response of an application link request: status code and body.
package com.atlassian.applinks.api;

public class ApplicationLinkResponse {
    private final int statusCode;
    private final String body;

    public ApplicationLinkResponse(int statusCode, String body) {
        this.statusCode = statusCode;
        this.body = body;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getResponseBodyAsString() {
        return body;
    }
}
