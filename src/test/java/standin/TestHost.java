/*
 * Test helper that keeps the single running JiraStandIn host in a static field and reaches the
 * plugin's REST resources over real HTTP on that host's port. start always stops any earlier host
 * and resets ComponentAccessor first, so tests seed their data after it; a licensed host gets its
 * licence manager between the reset and the host start. call needs a started host because it reads
 * the port from it. request does not use HTTP: it installs a proxied servlet request for code that
 * reads the page request currently being served.
 */
package standin;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.web.ExecutingHttpRequest;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;

import io.atlassian.fugue.Option;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/** Starts the plugin in a fresh stand-in host for a test, and calls its REST resources over HTTP. */
public final class TestHost {
    /**
     * Null when no host is running; start replaces it and stop clears it, so at most one host
     * exists at a time.
     */
    private static JiraStandIn host;

    private TestHost() {
    }

    /** A fresh host; with licensed, the host's UPM holds a valid commercial licence of the plugin. */
    public static JiraStandIn start(boolean licensed) throws Exception {
        // Stopping first lets tests call start again and again, as WorkflowAnalyzerTest does in
        // each test, without leaving the previous host running.
        stop();
        ComponentAccessor.reset();
        // Without licensed, no PluginLicenseManager is registered after the reset.
        if (licensed) {
            ComponentAccessor.putComponent(PluginLicenseManager.class, new PluginLicenseManager() {
                @Override
                public Option<PluginLicense> getLicense() {
                    // The licence is valid, is not an evaluation, and has no expiry date.
                    return Option.some(new PluginLicense() {
                        public boolean isValid() {
                            return true;
                        }

                        public boolean isEvaluation() {
                            return false;
                        }

                        public Date getExpiryDate() {
                            return null;
                        }

                        public String getRawLicense() {
                            return "test licence";
                        }
                    });
                }
            });
        }
        // call reads the actual port back through getPort, so nothing here depends on the value
        // passed.
        host = JiraStandIn.start(0);
        return host;
    }

    /** Stops the host, and ends the page request that request() set. */
    public static void stop() throws Exception {
        // Clears any page request set by request(), even when no host is running, so it does not
        // carry over into the next test.
        ExecutingHttpRequest.set(null);
        if (host != null) {
            host.stop();
            host = null;
        }
    }

    /** HTTP status and body of a REST call as the seeded administrator. */
    public static Reply call(String method, String path, String body) throws IOException {
        return call(method, path, body, JiraStandIn.ADMIN_NAME, JiraStandIn.ADMIN_PASSWORD);
    }

    /** A REST call with basic auth (none for a null user) and the given header names and values. */
    public static Reply call(String method, String path, String body, String user, String password, String... headers) throws IOException {
        URL url = new URL("http://127.0.0.1:" + host.getPort() + "/jira/rest/extender/1.0" + path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod(method);
        // The basic-auth header goes out with the first request instead of waiting for a
        // challenge.
        if (user != null) {
            connection.setRequestProperty("Authorization", "Basic "
                    + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
        }
        // headers alternates names and values and must hold an even number of entries, or the last
        // name has no value to read.
        for (int i = 0; i < headers.length; i += 2) {
            connection.setRequestProperty(headers[i], headers[i + 1]);
        }
        // Bodies are always sent as JSON. GET calls pass null, so no output stream is opened,
        // because HttpURLConnection turns a GET that writes output into a POST.
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = connection.getResponseCode();
        // Error statuses are read from the error stream, which is null when there is no error
        // body; the reply body is then empty instead of an exception.
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buffer = new byte[4096];
            // Collects all bytes first and decodes them as UTF-8 only at the end, so multi-byte
            // characters split across buffers stay intact.
            for (int n; (n = in.read(buffer)) > 0; ) {
                text.write(buffer, 0, n);
            }
            in.close();
        }
        return new Reply(status, text.toString("UTF-8"));
    }

    /** The page request being served, as the host hands it to web conditions and providers: its path, and a session holding the user switched from (or none). */
    public static void request(String servletPath, String switchedFrom) {
        // The session answers only getAttribute for extender_default_user, with switchedFrom (null
        // for none). Every other call returns null, which fails for methods that return a
        // primitive.
        HttpSession session = (HttpSession) Proxy.newProxyInstance(TestHost.class.getClassLoader(), new Class<?>[] {HttpSession.class},
                (proxy, method, args) -> method.getName().equals("getAttribute") && "extender_default_user".equals(args[0]) ? switchedFrom : null);
        ExecutingHttpRequest.set((HttpServletRequest) Proxy.newProxyInstance(TestHost.class.getClassLoader(),
                new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getServletPath":
                            return servletPath;
                        case "getRequestURL":
                            return new StringBuffer("http://127.0.0.1:2990/jira" + servletPath);
                        case "getSession":
                            return session;
                        default:
                            throw new UnsupportedOperationException(method.getName());
                    }
                }));
    }

    /**
     * Immutable status and text body; toString joins them, for example "200 {...}", so a failed
     * comparison shows both.
     */
    public static final class Reply {
        public final int status;
        public final String body;

        public Reply(int status, String body) {
            this.status = status;
            this.body = body;
        }

        @Override
        public String toString() {
            return status + " " + body;
        }
    }
}
