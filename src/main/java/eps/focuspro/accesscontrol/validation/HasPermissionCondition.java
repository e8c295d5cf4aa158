/*
 * Shows a web item when the current user holds the permission named in the module's
 * "required-permission" parameter, which init reads once. When the render context carries a Space
 * under "space", the check is scoped to that space's key; otherwise the global check is used.
 * Exceptions are logged and give false.
 */
package eps.focuspro.accesscontrol.validation;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.web.Condition;
import com.atlassian.user.User;

import eps.focuspro.accesscontrol.Permission;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks wether the current user has the given permission.
 * Optionally can also check for the space context, if the space is given as context.
 */
public class HasPermissionCondition implements Condition {

    private final Logger log = LoggerFactory.getLogger(HasPermissionCondition.class);
    private final AccessControlManager accessControlManager;
    /**
     * Set by init; shouldDisplay relies on init having run first.
     */
    private Permission requiredPermission;

    public HasPermissionCondition(final AccessControlManager accessControlManager) {
        this.accessControlManager = accessControlManager;
    }

    @Override
    public void init(final Map<String, String> params) throws PluginParseException {
        // The parameter text is upper-cased before the enum lookup, so "manage_glossary" resolves
        // to MANAGE_GLOSSARY. A missing parameter or an unknown name throws here, at configuration
        // time, not at display time.
        requiredPermission = Permission.valueOf(params.get("required-permission").toUpperCase());
    }

    @Override
    public boolean shouldDisplay(final Map<String, Object> context) {
        try {
            final User currentUser = AuthenticatedUserThreadLocal.get();
            final Object space = context.get("space");
            // A space in the context narrows the check to that space key; without one the
            // permission is checked globally.
            if (space instanceof Space) {
                final Space currentSpace = (Space) space;
                final String currentSpaceKey = currentSpace.getKey();
                return accessControlManager.hasPermission(currentUser, requiredPermission, currentSpaceKey);
            }
            return accessControlManager.hasPermission(currentUser, requiredPermission);
        } catch (final Exception e) {
            if (log.isDebugEnabled()) {
                log.warn("Unexpected Exception while checking permission Condition", e);
            } else {
                log.warn("Unexpected Exception while checking permission Condition");
            }
        }
        return false;
    }
}
