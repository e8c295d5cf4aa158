/*
 * Decides whether a web item guarded by this condition is displayed, by asking the access control
 * manager whether the thread's authenticated user holds global admin permission; any exception is
 * logged and treated as not shown.
 */
package eps.focuspro.accesscontrol.validation;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.web.Condition;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks wether the current user has global admin permission.
 */
public class HasGlobalAdminPermissionCondition implements Condition {

    private final Logger log = LoggerFactory.getLogger(HasGlobalAdminPermissionCondition.class);
    private final AccessControlManager accessControlManager;

    public HasGlobalAdminPermissionCondition(final AccessControlManager accessControlManager) {
        this.accessControlManager = accessControlManager;
    }

    @Override
    public void init(final Map<String, String> params) throws PluginParseException {
        // nothing to do
    }

    @Override
    public boolean shouldDisplay(final Map<String, Object> context) {
        try {
            return accessControlManager.hasGlobalAdminPermission(AuthenticatedUserThreadLocal.get());
        } catch (final Exception e) {
            log.warn("Unexpected Exception while checking admin permission Condition", e);
        }
        return false;
    }
}
