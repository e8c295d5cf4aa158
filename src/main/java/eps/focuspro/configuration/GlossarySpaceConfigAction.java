/*
 * A per-space glossary action whose only logic is isPermitted, which requires the current user to
 * hold MANAGE_GLOSSARY for the action's space key. execute always succeeds, and getAction returns
 * the action itself.
 */
package eps.focuspro.configuration;

import com.atlassian.confluence.spaces.actions.SpaceAdminAction;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;

import eps.focuspro.accesscontrol.Permission;
import eps.focuspro.accesscontrol.validation.AccessControlManager;

/**
 * Per-space action for managing glossaries.
 */
public class GlossarySpaceConfigAction extends SpaceAdminAction {

    private final AccessControlManager accessControlManager;

    public GlossarySpaceConfigAction(final AccessControlManager accessControlManager) {
        this.accessControlManager = accessControlManager;
    }

    @Override
    public String execute() {
        return SUCCESS;
    }

    public boolean isPermitted() {
        final ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();
        final String spaceKey = getSpaceKey();
        // No anonymous or null check is made here; the user, possibly null, is passed straight to
        // the space-scoped check.
        return accessControlManager.hasPermission(currentUser, Permission.MANAGE_GLOSSARY, spaceKey);
    }

    public GlossarySpaceConfigAction getAction() {
        return this;
    }
}
