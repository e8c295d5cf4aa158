/*
 * Shows a web item only when a logged-in user may block pages in the space found under the "space"
 * key of the render context. Anonymous users, a missing or non-Space context value and any
 * exception all yield false. Exceptions are logged at warn level, with the stack trace only when
 * debug logging is on.
 */
package eps.focuspro.accesscontrol.validation;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.web.Condition;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks if the user has access to page blocking tools.
 */
public class HasPageToolsAccessCondition implements Condition {

    private final Logger log = LoggerFactory.getLogger(HasPageToolsAccessCondition.class);
    private AccessControlManager accessControlManager;

    public HasPageToolsAccessCondition(final AccessControlManager accessControlManager) {
        this.accessControlManager = accessControlManager;
    }

    @Override
    public void init(final Map<String, String> params) throws PluginParseException {
        //nothing to do
    }

    @Override
    public boolean shouldDisplay(final Map<String, Object> context) {
        try {
            final ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();
            final Object space = context.get("space");
            // Both checks guard the manager call: the instanceof test also rejects null, and a
            // null user never reaches hasPermissionToBlockPages.
            if (space instanceof Space && currentUser != null) {
                final Space currentSpace = (Space) space;
                return accessControlManager.hasPermissionToBlockPages(currentUser, currentSpace);
            }
        } catch (final Exception e) {
            if (log.isDebugEnabled()) {
                log.warn("Unexpected Exception while checking page tool Condition", e);
            } else {
                log.warn("Unexpected Exception while checking page tool Condition");
            }
        }
        return false;
    }
}
