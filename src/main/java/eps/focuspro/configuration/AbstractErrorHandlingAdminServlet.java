package eps.focuspro.configuration;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;

import eps.focuspro.accesscontrol.Permission;
import eps.focuspro.accesscontrol.validation.AccessControlManager;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides responses with appropriate error handling to HttpServlets serving HTML files to admin users.
 */
public abstract class AbstractErrorHandlingAdminServlet extends HttpServlet {
    protected final Logger log = LoggerFactory.getLogger(getClass());

    /**
     * This is the permission a user needs in addition to Confluence admin status. It is checked on
     * every GET.
     */
    protected abstract Permission requiredPermission();

    private final UserManager userManager;
    private final UserAccessor userAccessor;
    private final AccessControlManager accessControlManager;

    protected AbstractErrorHandlingAdminServlet(final UserManager userManager, final UserAccessor userAccessor,
                                                final AccessControlManager accessControlManager) {
        this.userManager = userManager;
        this.userAccessor = userAccessor;
        this.accessControlManager = accessControlManager;
    }

    /**
     * Implemented by subclasses to render response content if the HTTP request is from an administrator
     * @param httpResponse the {@link PrintWriter} used to write the response body
     */
    protected abstract void writeResponse(PrintWriter httpResponse);

    /**
     * This method is final so subclasses cannot skip the user checks. Any exception, including
     * IOException from sendError or from writing, is logged and rethrown as ServletException.
     */
    @Override
    protected final void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException {
        try {
            checkUserAndProcess(req, resp);
        } catch (final Exception e) {
            log.error("Failed to send response to servlet client", e);
            throw new ServletException("An error occurred while processing an ECT HTTP servlet request", e);
        }
    }

    /**
     * Writes a response to the servlet client only if the user has administrative access in Confluence.
     * If the user is not authenticated, or does not have the required permission,
     * the appropriate error response is sent.
     * @param req the servlet request with the user's authentication details from which to retrieve the user key
     * @param resp the servlet response with the {@link PrintWriter} used to write the response body
     * @throws IOException if there is a problem whilst creating a response writer for the servlet response
     */
    private void checkUserAndProcess(final HttpServletRequest req, final HttpServletResponse resp)
            throws IOException {
        // No resolvable user gives 401, and a user lacking admin status or the required permission
        // gives 403. Only then is the body written. isAdmin runs first, so hasPermission is only
        // asked for admins.
        final Optional<ConfluenceUser> optUser = getRemoteUser(req);

        if (optUser.isPresent()) {
            final ConfluenceUser user = optUser.get();
            if (userManager.isAdmin(user.getKey())
                && accessControlManager.hasPermission(user, this.requiredPermission())) {
                try (final PrintWriter htmlResponseWriter = getHTMLResponseWriter(resp)) {
                    writeResponse(htmlResponseWriter);
                }
            } else {
                resp.sendError(HttpServletResponse.SC_FORBIDDEN);
            }
        } else {
            resp.sendError(HttpServletResponse.SC_UNAUTHORIZED);
        }
    }

    private PrintWriter getHTMLResponseWriter(final HttpServletResponse response) throws IOException {
        // Content type and encoding must be set before getWriter(); once the writer exists, a
        // later encoding change has no effect.
        response.setContentType("text/html");
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
        return response.getWriter();
    }


    private Optional<ConfluenceUser> getRemoteUser(HttpServletRequest req) {
        // A null remote key, e.g. an anonymous request, becomes an empty Optional. If getUserByKey
        // returns null, map also yields empty, so both cases end in 401.
        final Optional<UserKey> remoteUserKey = Optional.ofNullable(userManager.getRemoteUserKey(req));
        return remoteUserKey.map(userAccessor::getUserByKey);
    }
}
