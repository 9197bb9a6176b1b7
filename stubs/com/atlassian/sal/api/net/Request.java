// Stand-in for SAL's Request: only the HTTP methods of a request are used.
package com.atlassian.sal.api.net;

public final class Request {
    private Request() {
    }

    public enum MethodType {
        GET, POST, PUT
    }
}
