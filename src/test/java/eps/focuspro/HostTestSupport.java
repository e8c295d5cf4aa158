/*
 * Test base class that runs the plugin inside a ConfluenceHost built from
 * src/test/resources/site.json and talks to it over HTTP. startHost must run before call or rest,
 * because both build their URL from host.getPort(). startRemote starts the remote services server
 * and sets the REMOTE_BASE system property so that outgoing remote requests reach it. After each
 * test, stopServers stops whatever was started; call returns the status and body as a Reply
 * without throwing for error codes.
 */
package eps.focuspro;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

import focuspro.stubs.ConfluenceHost;
import focuspro.stubs.HttpRequestFactory;
import focuspro.stubs.RemoteServicesServer;
import focuspro.stubs.Site;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.After;

/**
 * Starts the plugin in the stand-in Confluence host on the test site and calls it over HTTP, as
 * the plugin's front end does.
 */
public abstract class HostTestSupport {
    protected static final String REST = "/rest/focuspro/1.0";
    protected ConfluenceHost host;
    protected RemoteServicesServer remote;

    protected void startHost(Object... hostServices) throws Exception {
        host = new ConfluenceHost(Site.load(new File("src/test/resources/site.json")), hostServices);
        host.start(0);
    }

    /** Starts the stand-in translation services and points the host's remote URLs at them. */
    protected void startRemote(String... keys) throws Exception {
        remote = new RemoteServicesServer(keys);
        remote.start(0);
        // Set after start so that getPort() gives the port the server is listening on.
        System.setProperty(HttpRequestFactory.REMOTE_BASE, "http://localhost:" + remote.getPort());
    }

    @After
    public void stopServers() throws Exception {
        // Either field can be null when a test started only one server or failed before starting
        // it.
        if (host != null) {
            host.stop();
        }
        if (remote != null) {
            remote.stop();
            // Cleared so the address does not reach later tests in the same JVM.
            System.clearProperty(HttpRequestFactory.REMOTE_BASE);
        }
    }

    /** A licence manager with a valid licence; only tests hand one to the host. */
    protected static PluginLicenseManager validLicense() {
        // A licence whose getError is none, which is what marks it as valid.
        PluginLicense license = new PluginLicense() {
            @Override
            public Option<LicenseError> getError() {
                return Option.none();
            }

            @Override
            public Option<String> getSupportEntitlementNumber() {
                return Option.some("SEN-TEST");
            }

            @Override
            public String getRawLicense() {
                return "raw-test-license";
            }
        };
        // The lambda is the manager's only method here and returns the same licence on every call.
        return () -> Option.some(license);
    }

    protected Reply call(String method, String path, String user, String json, String... headers) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + host.getPort() + path).openConnection();
        connection.setRequestMethod(method);
        if (user != null) {
            // Every test user authenticates with the password "pw"; a null user sends no
            // Authorization header and the request is anonymous.
            String credentials = user + ":pw";
            connection.setRequestProperty("Authorization",
                    "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        }
        // headers holds name and value pairs; a trailing name without a value is ignored, so
        // ("X-A", "1", "X-B") sets only X-A.
        for (int i = 0; i + 1 < headers.length; i += 2) {
            connection.setRequestProperty(headers[i], headers[i + 1]);
        }
        if (json != null) {
            // Must be set before getOutputStream; without json no body is sent.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = connection.getResponseCode();
        // For statuses from 400 upwards getInputStream throws, so the error stream is read; it can
        // be null when there is no body, which the check below covers.
        InputStream stream = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (stream != null) {
            try (InputStream in = stream) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
            }
        }
        // The body is decoded as UTF-8 whatever the response declares.
        return new Reply(status, body.toString("UTF-8"));
    }

    protected Reply rest(String method, String path, String user, String json) throws IOException {
        // Prefixes the plugin's REST root and sends no extra headers.
        return call(method, REST + path, user, json);
    }

    protected static final class Reply {
        public final int status;
        public final String body;

        Reply(int status, String body) {
            this.status = status;
            this.body = body;
        }

        @Override
        public String toString() {
            return status + " " + body;
        }
    }
}
