// Stand-in for the application links API's ApplicationLinkRequestFactory: makes requests to paths under a link's URL.
package com.atlassian.applinks.api;

import com.atlassian.sal.api.net.Request;

import java.net.URI;

public class ApplicationLinkRequestFactory {
    private final URI baseUrl;

    public ApplicationLinkRequestFactory(URI baseUrl) {
        this.baseUrl = baseUrl;
    }

    /** A request to the path (relative to the link's URL, query included). */
    public ApplicationLinkRequest createRequest(Request.MethodType methodType, String path) throws CredentialsRequiredException {
        String base = baseUrl.toString();
        String url = (base.endsWith("/") ? base : base + "/") + (path.startsWith("/") ? path.substring(1) : path);
        return new ApplicationLinkRequest(methodType.name(), url);
    }
}
