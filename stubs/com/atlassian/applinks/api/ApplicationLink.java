// Stand-in for the application links API's ApplicationLink: a link to another server (id, name, base URL); its
// requests go over HTTP to that URL.
package com.atlassian.applinks.api;

import java.net.URI;

public class ApplicationLink {
    private final ApplicationId id;
    private final String name;
    private final URI displayUrl;
    private final boolean primary;

    public ApplicationLink(ApplicationId id, String name, URI displayUrl, boolean primary) {
        this.id = id;
        this.name = name;
        this.displayUrl = displayUrl;
        this.primary = primary;
    }

    public ApplicationId getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public URI getDisplayUrl() {
        return displayUrl;
    }

    public boolean isPrimary() {
        return primary;
    }

    public ApplicationLinkRequestFactory createAuthenticatedRequestFactory() {
        return new ApplicationLinkRequestFactory(displayUrl);
    }
}
