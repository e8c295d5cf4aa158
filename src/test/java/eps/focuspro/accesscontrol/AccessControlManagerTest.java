/*
 * Checks the permission rules end to end: each test starts its own host, takes the
 * AccessControlManager and BaseAccessControlSettingsManager it created, changes settings through
 * the settings manager or the repositories, and asserts what the access manager answers. Users are
 * authenticated against the test site, so the results depend on the site's group memberships and
 * space admins. The current user is set on AuthenticatedUserThreadLocal only where a check reads
 * it, and it is reset after each test.
 */
package eps.focuspro.accesscontrol;

import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;

import eps.focuspro.HostTestSupport;
import eps.focuspro.accesscontrol.settings.BaseAccessControlSettingsManager;
import eps.focuspro.accesscontrol.validation.AccessControlManager;
import eps.focuspro.exceptions.LockoutException;
import eps.focuspro.persistence.dao.SpaceCategoryRepository;
import eps.focuspro.persistence.dao.SpaceConfigRepository;
import eps.focuspro.persistence.dao.UserGroupRepository;

import focuspro.stubs.Site;

import java.util.Arrays;
import java.util.EnumSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static eps.focuspro.accesscontrol.Permission.CREATE_TRANSLATION;
import static eps.focuspro.accesscontrol.Permission.EDIT_TRANSLATION;
import static eps.focuspro.accesscontrol.Permission.NONE;
import static eps.focuspro.accesscontrol.Permission.PERMISSION_MANAGEMENT;
import static eps.focuspro.accesscontrol.Permission.VIEW_TRANSLATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The permission rules, on the components the host created from the plugin's descriptor.
 */
public class AccessControlManagerTest extends HostTestSupport {
    private AccessControlManager manager;
    private BaseAccessControlSettingsManager settings;
    private Site site;

    @Before
    public void setUp() throws Exception {
        startHost();
        manager = host.getComponent(AccessControlManager.class);
        settings = host.getComponent(BaseAccessControlSettingsManager.class);
        site = host.getSite();
    }

    @After
    public void clearUser() {
        // The lockout test sets mia or admin as current user; without the reset that user would
        // stay on the thread for the next test.
        AuthenticatedUserThreadLocal.reset();
    }

    private ConfluenceUser user(String name) {
        return site.authenticate(name, "pw");
    }

    @Test
    public void withoutEnforcementEveryUserMayViewCreateAndEdit() {
        // With both enforcement flags off, the three unenforced permissions are added for every
        // user, whatever is stored.
        assertEquals(EnumSet.of(VIEW_TRANSLATION, CREATE_TRANSLATION, EDIT_TRANSLATION),
                manager.getPermissions(user("tina"), "DOC"));
    }

    @Test
    public void globalEnforcementGrantsTheGroupsPermissionsButNotNone() {
        settings.setGlobalPermissionEnforcement(true);
        // With enforcement on, tina's groups already hold VIEW_TRANSLATION globally, and nothing
        // else.
        assertEquals(EnumSet.of(VIEW_TRANSLATION), manager.getPermissions(user("tina"), "DOC"));

        settings.assignGlobalPermission("translators", CREATE_TRANSLATION);
        settings.assignGlobalPermission("translators", NONE);
        // NONE is stored for translators but removed from the result.
        assertEquals(EnumSet.of(VIEW_TRANSLATION, CREATE_TRANSLATION), manager.getPermissions(user("tina"), "DOC"));
        // HR does not enforce per space, so the global assignment applies there too.
        assertTrue(manager.hasPermission(user("tina"), CREATE_TRANSLATION, "HR"));
    }

    @Test
    public void spaceEnforcementUsesOnlyThatSpacesAssignments() {
        host.getComponent(SpaceConfigRepository.class).storeSpaceEnforcement("DOC", true);
        settings.assignSpacePermission("DOC", "translators", EDIT_TRANSLATION);

        // Only DOC's entries count here, so tina's global VIEW_TRANSLATION is gone and only
        // EDIT_TRANSLATION remains.
        assertEquals(EnumSet.of(EDIT_TRANSLATION), manager.getPermissions(user("tina"), "DOC"));
        assertEquals(EnumSet.noneOf(Permission.class), manager.getPermissions(user("sam"), "DOC"));
        // In HR neither flag is on, so the three unenforced permissions apply again.
        assertEquals(EnumSet.of(VIEW_TRANSLATION, CREATE_TRANSLATION, EDIT_TRANSLATION),
                manager.getPermissions(user("tina"), "HR"));
    }

    @Test
    public void anonymousVisitorsHoldTheAnonymousGroupsPermissionsOnlyWhileAllowed() {
        settings.assignGlobalPermission("Anonymous", VIEW_TRANSLATION);
        // The assignment exists, but anonymous access is off, so the check returns before any
        // group is read.
        assertTrue(manager.getPermissions(null, "DOC").isEmpty());

        settings.setAllowAnonymousAccess(true);
        // Enforcement is switched on as well; without it the three unenforced permissions would be
        // added and hide the group's own set.
        settings.setGlobalPermissionEnforcement(true);
        assertEquals(EnumSet.of(VIEW_TRANSLATION), manager.getPermissions(null, "DOC"));
    }

    @Test
    public void globalAdminsAreConfluenceAdminsAndPermissionManagers() {
        assertTrue(manager.hasGlobalAdminPermission(user("admin")));
        assertFalse(manager.hasGlobalAdminPermission(user("mia")));
        // null is not a ConfluenceUser, and with anonymous access off it holds nothing, so it is
        // not an admin.
        assertFalse(manager.hasGlobalAdminPermission(null));

        settings.assignGlobalPermission("managers", PERMISSION_MANAGEMENT);
        // mia becomes an admin only through the group's global PERMISSION_MANAGEMENT, not through
        // Confluence.
        assertTrue(manager.hasGlobalAdminPermission(user("mia")));
    }

    @Test
    public void blockedPagesBlockedCategoriesAndPersonalSpacesAreNotTranslated() throws Exception {
        PageManager pages = host.getComponent(PageManager.class);
        assertTrue(manager.isAllowedPage(pages.getPage(102)));
        assertTrue(manager.isAllowedPage(pages.getPage(301)));

        host.getComponent(SpaceConfigRepository.class).storeBlockedPageIds("DOC", Arrays.asList(102L));
        // Blocking is by page id, so the other DOC page 101 stays allowed.
        assertFalse(manager.isAllowedPage(pages.getPage(102)));
        assertTrue(manager.isAllowedPage(pages.getPage(101)));

        assertTrue(manager.isAllowedPage(pages.getPage(201)));
        host.getComponent(SpaceCategoryRepository.class).storeSpaceCategory(new SpaceCategory("internal", true));
        // The category is stored as blocked, which is what blocks page 201's space.
        assertFalse(manager.isAllowedPage(pages.getPage(201)));

        // The personal-space setting is changed only through the REST endpoint, as admin.
        assertEquals(200, rest("POST", "/settings/global/save", "admin", "{\"deeplAuthKey\": \"\", \"googleAuthKey\": \"\", \"allowedLanguages\": [], "
                + "\"translatePersonalSpaces\": false}").status);
        // Page 301 passed every earlier check, so it is only the personal-space rule that blocks
        // it now.
        assertFalse(manager.isAllowedPage(pages.getPage(301)));
    }

    @Test
    public void spaceAdminsMayBlockPagesInTheirSpaceOnly() {
        SpaceManager spaces = host.getComponent(SpaceManager.class);
        assertTrue(manager.hasPermissionToBlockPages(user("sam"), spaces.getSpace("DOC")));
        // sam passes in DOC but not in HR, so the space admin check is per space.
        assertFalse(manager.hasPermissionToBlockPages(user("sam"), spaces.getSpace("HR")));
        assertFalse(manager.hasPermissionToBlockPages(user("tina"), spaces.getSpace("DOC")));
        // admin passes in HR through the global admin check.
        assertTrue(manager.hasPermissionToBlockPages(user("admin"), spaces.getSpace("HR")));
    }

    @Test
    public void unassigningTheCurrentUsersLastAdminPermissionIsRefusedAndChangesNothing() throws Exception {
        settings.assignGlobalPermission("managers", PERMISSION_MANAGEMENT);
        AuthenticatedUserThreadLocal.set(user("mia"));
        try {
            // mia is an admin only through managers, so removing PERMISSION_MANAGEMENT would end
            // it and is rolled back.
            settings.unassignGlobalPermission("managers", PERMISSION_MANAGEMENT);
            fail("expected a lockout");
        } catch (LockoutException expected) {
            // The stored row is checked after the refusal to prove that the removal did not
            // persist.
            assertTrue(host.getComponent(UserGroupRepository.class).load("managers").get()
                    .getAssignedGlobalPermissions().contains(PERMISSION_MANAGEMENT));
        }

        AuthenticatedUserThreadLocal.set(user("admin"));
        // admin stays a Confluence admin after the removal, so this time it is kept.
        settings.unassignGlobalPermission("managers", PERMISSION_MANAGEMENT);
        assertFalse(manager.hasGlobalAdminPermission(user("mia")));
    }
}
