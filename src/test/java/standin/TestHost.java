package standin;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;

import io.atlassian.fugue.Option;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;

/** Starts the plugin in a fresh stand-in host for a test, and calls its REST resources over HTTP. */
public final class TestHost {
    private static JiraStandIn host;

    private TestHost() {
    }

    /** A fresh host; with licensed, the host's UPM holds a valid commercial licence of the plugin. */
    public static JiraStandIn start(boolean licensed) throws Exception {
        stop();
        ComponentAccessor.reset();
        if (licensed) {
            ComponentAccessor.putComponent(PluginLicenseManager.class, new PluginLicenseManager() {
                @Override
                public Option<PluginLicense> getLicense() {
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
        host = JiraStandIn.start(0);
        return host;
    }

    public static void stop() throws Exception {
        if (host != null) {
            host.stop();
            host = null;
        }
    }

    /** HTTP status and body of a REST call as the seeded administrator. */
    public static Reply call(String method, String path, String body) throws IOException {
        return call(method, path, body, JiraStandIn.ADMIN_NAME, JiraStandIn.ADMIN_PASSWORD);
    }

    public static Reply call(String method, String path, String body, String user, String password) throws IOException {
        URL url = new URL("http://127.0.0.1:" + host.getPort() + "/jira/rest/extender/1.0" + path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Authorization", "Basic "
                + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = connection.getResponseCode();
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                text.write(buffer, 0, n);
            }
            in.close();
        }
        return new Reply(status, text.toString("UTF-8"));
    }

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
