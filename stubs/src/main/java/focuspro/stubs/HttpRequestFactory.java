/*
 * Stand-in for SAL's RequestFactory: real HTTP over java.net. With the system property
 * focuspro.remote.base set (e.g. http://localhost:8091), https://HOST/PATH?QUERY is sent to
 * <base>/HOST/PATH?QUERY, so that every remote service the plugin names reaches a local server.
 */
package focuspro.stubs;

import com.atlassian.sal.api.net.Request;
import com.atlassian.sal.api.net.RequestFactory;
import com.atlassian.sal.api.net.Response;
import com.atlassian.sal.api.net.ResponseException;
import com.atlassian.sal.api.net.ResponseStatusException;
import com.atlassian.sal.api.net.ReturningResponseHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Sends each request only when it is executed, one HttpURLConnection per call, and reads the whole
 * body into memory before the handler sees it; parameters travel as a UTF-8 form body for POST and
 * PUT and as the query string otherwise.
 */
public class HttpRequestFactory implements RequestFactory<HttpRequestFactory.HttpRequest> {
    public static final String REMOTE_BASE = "focuspro.remote.base";

    @Override
    public HttpRequest createRequest(Request.MethodType methodType, String url) {
        return new HttpRequest(methodType, redirect(url));
    }

    static String redirect(String url) {
        String base = System.getProperty(REMOTE_BASE);
        if (base == null || base.isEmpty()) {
            return url;
        }
        return base.replaceAll("/$", "") + "/" + url.replaceFirst("^https?://", "");
    }

    public static class HttpRequest implements Request<HttpRequest, HttpResponse> {
        private final MethodType method;
        private final String url;
        private final List<String[]> parameters = new ArrayList<>();
        private final Map<String, String> headers = new LinkedHashMap<>();

        HttpRequest(MethodType method, String url) {
            this.method = method;
            this.url = url;
        }

        @Override
        public HttpRequest addRequestParameters(String... params) {
            for (int i = 0; i + 1 < params.length; i += 2) {
                parameters.add(new String[] {params[i], params[i + 1]});
            }
            return this;
        }

        @Override
        public HttpRequest addHeader(String name, String value) {
            headers.put(name, value);
            return this;
        }

        @Override
        public String execute() throws ResponseException {
            return executeAndReturn(HttpResponse::getResponseBodyAsString);
        }

        @Override
        public <RET> RET executeAndReturn(ReturningResponseHandler<? super HttpResponse, RET> handler) throws ResponseException {
            return handler.handle(send());
        }

        private HttpResponse send() throws ResponseException {
            try {
                boolean formBody = method == MethodType.POST || method == MethodType.PUT;
                String query = encode();
                String target = formBody || query.isEmpty() ? url : url + (url.contains("?") ? "&" : "?") + query;
                HttpURLConnection connection = (HttpURLConnection) new URL(target).openConnection();
                connection.setRequestMethod(method.name());
                headers.forEach(connection::setRequestProperty);
                if (formBody) {
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(query.getBytes(StandardCharsets.UTF_8));
                    }
                }
                int status = connection.getResponseCode();
                InputStream stream = status < 400 ? connection.getInputStream() : connection.getErrorStream();
                byte[] body = stream == null ? new byte[0] : readAll(stream);
                return new HttpResponse(status, connection.getResponseMessage(), body);
            } catch (IOException e) {
                throw new ResponseException("Request to " + url + " failed", e);
            }
        }

        private String encode() throws UnsupportedEncodingException {
            StringBuilder builder = new StringBuilder();
            for (String[] parameter : parameters) {
                if (builder.length() > 0) {
                    builder.append('&');
                }
                builder.append(URLEncoder.encode(parameter[0], "UTF-8")).append('=')
                        .append(URLEncoder.encode(parameter[1], "UTF-8"));
            }
            return builder.toString();
        }

        private static byte[] readAll(InputStream stream) throws IOException {
            try (InputStream in = stream) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                return out.toByteArray();
            }
        }
    }

    /** Reading the body of a non-2xx response throws ResponseStatusException carrying it. */
    public static class HttpResponse implements Response {
        private final int status;
        private final String statusText;
        private final byte[] body;

        HttpResponse(int status, String statusText, byte[] body) {
            this.status = status;
            this.statusText = statusText;
            this.body = body;
        }

        @Override
        public int getStatusCode() {
            return status;
        }

        @Override
        public String getStatusText() {
            return statusText;
        }

        @Override
        public String getResponseBodyAsString() throws ResponseException {
            checkStatus();
            return new String(body, StandardCharsets.UTF_8);
        }

        @Override
        public InputStream getResponseBodyAsStream() throws ResponseException {
            checkStatus();
            return new ByteArrayInputStream(body);
        }

        @Override
        public boolean isSuccessful() {
            return status >= 200 && status < 300;
        }

        private void checkStatus() throws ResponseStatusException {
            if (!isSuccessful()) {
                throw new ResponseStatusException("Unexpected response status " + status, this);
            }
        }
    }
}
