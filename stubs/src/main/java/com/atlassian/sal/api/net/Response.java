/* Stand-in for the host's API (Confluence and its libraries): only the members the plugin calls. */
package com.atlassian.sal.api.net;

import java.io.InputStream;

public interface Response {
    int getStatusCode();

    String getStatusText();

    String getResponseBodyAsString() throws ResponseException;

    InputStream getResponseBodyAsStream() throws ResponseException;

    boolean isSuccessful();
}
