/*
 * Shows a web item only for a page that the access control manager reports as allowed, which the
 * class comment ties to the category of the page's space. The page is read from the render context
 * under "page". Anything other than an AbstractPage, including null, hides the item, and
 * exceptions are logged and also hide it.
 */
package eps.focuspro.accesscontrol.validation;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.web.Condition;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks wether the current page is in a Space of a blocked Category.
 */
public class IsAllowedPageCondition implements Condition {

    private final Logger log = LoggerFactory.getLogger(IsAllowedPageCondition.class);
    private final AccessControlManager accessControlManager;

    public IsAllowedPageCondition(final AccessControlManager accessControlManager) {
        this.accessControlManager = accessControlManager;
    }

    @Override
    public void init(final Map<String, String> params) throws PluginParseException {
        //nothing to do
    }

    @Override
    public boolean shouldDisplay(final Map<String, Object> context) {
        try {
            final Object page = context.get("page");

            // Returning early keeps the cast below from failing when the context holds no page.
            if (!(page instanceof AbstractPage)) {
                return false;
            }

            return accessControlManager.isAllowedPage((AbstractPage) page);
        } catch (final Exception e) {
            if (log.isDebugEnabled()) {
                log.warn("Unexpected Exception while checking allowed page Condition", e);
            } else {
                log.warn("Unexpected Exception while checking allowed page Condition");
            }
        }
        return false;
    }
}
