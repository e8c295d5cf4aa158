/* Stand-in for the host's API (Confluence and its libraries): only the members the plugin calls. */
package com.atlassian.sal.api.net;

public interface Request<T extends Request<?, ?>, RESP extends Response> {
    enum MethodType { GET, POST, PUT, DELETE, HEAD, OPTIONS, TRACE }

    T addRequestParameters(String... params);

    T addHeader(String name, String value);

    String execute() throws ResponseException;

    <RET> RET executeAndReturn(ReturningResponseHandler<? super RESP, RET> handler) throws ResponseException;
}
