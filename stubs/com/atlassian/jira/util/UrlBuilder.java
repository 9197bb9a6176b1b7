// Stand-in for Jira's UrlBuilder: joins path parts and URL-encoded query parameters.
package com.atlassian.jira.util;

public class UrlBuilder {
    private final StringBuilder path = new StringBuilder();
    private final StringBuilder query = new StringBuilder();
    private final boolean snippet;

    /** snippet: the URL is appended to another one, so its query starts with '&' rather than '?'. */
    public UrlBuilder(boolean snippet) {
        this.snippet = snippet;
    }

    /** Adds a path part; a '/' between the parts is added or dropped as needed. */
    public UrlBuilder addPath(String part) {
        boolean endsWithSlash = path.length() > 0 && path.charAt(path.length() - 1) == '/';
        boolean startsWithSlash = part.startsWith("/");
        if (endsWithSlash && startsWithSlash) {
            path.append(part.substring(1));
        } else if (path.length() > 0 && !endsWithSlash && !startsWithSlash) {
            path.append('/').append(part);
        } else {
            path.append(part);
        }
        return this;
    }

    public UrlBuilder addParameter(String name, String value) {
        query.append(query.length() == 0 ? (snippet ? '&' : '?') : '&')
                .append(JiraUrlCodec.encode(name)).append('=').append(JiraUrlCodec.encode(value));
        return this;
    }

    public String asUrlString() {
        return path.toString() + query;
    }
}
