/* Stand-in for the host's API (Confluence and its libraries): only the members the plugin calls. */
package com.atlassian.sal.api.net;

public interface RequestFactory<T extends Request<?, ?>> {
    T createRequest(Request.MethodType methodType, String url);
}
