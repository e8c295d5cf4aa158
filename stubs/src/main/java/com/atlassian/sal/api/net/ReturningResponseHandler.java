/* Stand-in for the host's API (Confluence and its libraries): only the members the plugin calls. */
package com.atlassian.sal.api.net;

public interface ReturningResponseHandler<T extends Response, R> {
    R handle(T response) throws ResponseException;
}
