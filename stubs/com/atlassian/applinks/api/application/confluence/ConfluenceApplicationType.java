// Stand-in for the application links API's ConfluenceApplicationType: marks links to a Confluence server.
package com.atlassian.applinks.api.application.confluence;

public interface ConfluenceApplicationType {
}
