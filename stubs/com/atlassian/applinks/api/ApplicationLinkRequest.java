// Stand-in for the application links API's ApplicationLinkRequest: one HTTP request over the JDK's
// HttpURLConnection to the linked server; execute hands the response to the handler.
package com.atlassian.applinks.api;

import com.atlassian.sal.api.net.ResponseException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Sends the request over a plain HttpURLConnection with only the headers added through addHeader
 * and no authentication of its own. In this stub, execute also returns nothing, unlike the
 * applinks API, whose authenticated requests are signed for the link and whose execute returns the
 * handler's result.
 */
public class ApplicationLinkRequest {
    private final String method;
    private final String url;
    private final Map<String, String> headers = new LinkedHashMap<>();
    private int connectionTimeout;
    private String requestBody;

    public ApplicationLinkRequest(String method, String url) {
        this.method = method;
        this.url = url;
    }

    public ApplicationLinkRequest setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
        return this;
    }

    public ApplicationLinkRequest addHeader(String name, String value) {
        headers.put(name, value);
        return this;
    }

    public ApplicationLinkRequest setRequestBody(String requestBody) {
        this.requestBody = requestBody;
        return this;
    }

    public void execute(ApplicationLinkResponseHandler handler) throws ResponseException {
        ApplicationLinkResponse response;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            if (connectionTimeout > 0) {
                connection.setConnectTimeout(connectionTimeout);
                connection.setReadTimeout(connectionTimeout);
            }
            headers.forEach(connection::setRequestProperty);
            if (requestBody != null) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(requestBody.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            response = new ApplicationLinkResponse(status, read(in));
        } catch (IOException e) {
            throw new ResponseException("Request " + method + " " + url + " failed: " + e.getMessage(), e);
        }
        handler.handle(response);
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = stream.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
