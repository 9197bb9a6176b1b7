// Stand-in for the handler that an application link request hands its response to.
package com.atlassian.applinks.api;

import com.atlassian.sal.api.net.ResponseException;

public interface ApplicationLinkResponseHandler {
    void handle(ApplicationLinkResponse response) throws ResponseException;
}
