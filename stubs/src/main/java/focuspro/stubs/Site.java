/*
 * Stand-in for the Confluence host's content and user services, kept in memory and filled from
 * the site file: users and groups, spaces, pages and blog posts, permissions, locales and
 * space categories.
 */
package focuspro.stubs;

import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.pages.persistence.dao.bulk.copy.PageCopyOptions;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.PersonalInformation;
import com.atlassian.confluence.user.PersonalInformationManager;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.user.Group;
import com.atlassian.user.User;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.ObjectMapper;

public class Site implements PageManager, SpaceManager, UserAccessor, UserManager, PermissionManager,
        LabelManager, PersonalInformationManager, LocaleManager, AccessModeService {

    /** The request attribute under which the authentication filter leaves the user. */
    public static final String REMOTE_USER = "focuspro.stubs.remoteUser";

    final Map<String, SiteUser> users = new LinkedHashMap<>();
    final Map<String, SiteSpace> spaces = new LinkedHashMap<>();
    final Map<Long, AbstractPage> pages = new LinkedHashMap<>();
    private final AtomicLong nextId = new AtomicLong(100000);
    private boolean readOnly;
    HostEvents events;

    public static Site load(File file) throws IOException {
        return new Site(new ObjectMapper().readValue(file, SiteFile.class));
    }

    Site(SiteFile file) {
        readOnly = file.readOnly;
        long id = 1;
        for (SiteFile.UserEntry entry : file.users) {
            users.put(entry.name, new SiteUser(entry, id++));
        }
        for (SiteFile.SpaceEntry entry : file.spaces) {
            spaces.put(entry.key, new SiteSpace(new Space(id++, entry.key, entry.name, entry.personal), entry));
        }
        for (SiteFile.PageEntry entry : file.pages) {
            Page page = new Page();
            fill(page, entry);
            pages.put(entry.id, page);
        }
        for (SiteFile.PageEntry entry : file.pages) {
            if (entry.parent != null) {
                ((Page) pages.get(entry.id)).setParent((Page) pages.get(entry.parent));
            }
        }
        for (SiteFile.PageEntry entry : file.blogPosts) {
            BlogPost blog = new BlogPost();
            fill(blog, entry);
            blog.setPostingCalendarDate(day(entry.date));
            pages.put(entry.id, blog);
        }
    }

    private void fill(AbstractPage page, SiteFile.PageEntry entry) {
        page.setId(entry.id);
        page.setTitle(entry.title);
        page.setSpace(getSpace(entry.space));
        page.setBodyAsString(entry.body == null ? "" : entry.body);
    }

    long newId() {
        return nextId.incrementAndGet();
    }

    /** Checks a user's password; null for unknown users and wrong passwords. */
    public ConfluenceUser authenticate(String name, String password) {
        SiteUser user = users.get(name);
        return user != null && user.password.equals(password) ? user : null;
    }

    private static Calendar day(String date) {
        try {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new SimpleDateFormat("yyyy/MM/dd").parse(date));
            return calendar;
        } catch (ParseException e) {
            throw new IllegalArgumentException("Blog post date must look like 2026/12/31: " + date, e);
        }
    }

    // PageManager

    @Override
    public AbstractPage getAbstractPage(long id) {
        return pages.get(id);
    }

    @Override
    public Page getPage(long id) {
        AbstractPage page = pages.get(id);
        return page instanceof Page ? (Page) page : null;
    }

    @Override
    public Page getPage(String spaceKey, String title) {
        return getPages(getSpace(spaceKey), true).stream()
                .filter(page -> page.getTitle().equals(title)).findFirst().orElse(null);
    }

    @Override
    public BlogPost getBlogPost(String spaceKey, String title, Calendar day) {
        return pages.values().stream()
                .filter(page -> page instanceof BlogPost).map(page -> (BlogPost) page)
                .filter(blog -> blog.getSpaceKey().equals(spaceKey) && blog.getTitle().equals(title))
                .filter(blog -> sameDay(blog.getPostingCalendarDate(), day))
                .findFirst().orElse(null);
    }

    private static boolean sameDay(Calendar a, Calendar b) {
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    @Override
    public List<Page> getPages(Space space, boolean currentOnly) {
        if (space == null) {
            return new ArrayList<>();
        }
        // The currentOnly flag is ignored here, unlike Confluence, where it limits the result to
        // current page versions; this stub keeps only one version of each page.
        return pages.values().stream()
                .filter(page -> page instanceof Page && page.getSpace() == space)
                .map(page -> (Page) page).collect(Collectors.toList());
    }

    @Override
    public void deepCopyPage(PageCopyOptions options, Page source, Page destinationParent) {
        events.copyPage(options, source, destinationParent);
    }

    // SpaceManager and LabelManager

    @Override
    public Space getSpace(String spaceKey) {
        SiteSpace space = spaceKey == null ? null : spaces.get(spaceKey);
        return space == null ? null : space.space;
    }

    @Override
    public String getSpaceFromPageId(long pageId) {
        AbstractPage page = pages.get(pageId);
        return page == null ? null : page.getSpaceKey();
    }

    @Override
    public List<Label> getTeamLabelsForSpace(String spaceKey) {
        SiteSpace space = spaces.get(spaceKey);
        if (space == null) {
            return new ArrayList<>();
        }
        return space.entry.categories.stream().map(Label::new).collect(Collectors.toList());
    }

    // UserAccessor and SAL UserManager

    @Override
    public ConfluenceUser getUserByKey(UserKey key) {
        return users.values().stream().filter(user -> user.getKey().equals(key)).findFirst().orElse(null);
    }

    @Override
    public List<Group> getGroupsAsList() {
        // Only groups that at least one user in the site file belongs to are listed, unlike
        // Confluence, which also lists groups with no members.
        return groupNames().stream().map(SiteGroup::new).collect(Collectors.toList());
    }

    @Override
    public List<String> getGroupNames(User user) {
        SiteUser siteUser = user == null ? null : users.get(user.getName());
        return siteUser == null ? Collections.emptyList() : new ArrayList<>(siteUser.entry.groups);
    }

    @Override
    public Group getGroup(String name) {
        return groupNames().contains(name) ? new SiteGroup(name) : null;
    }

    private TreeSet<String> groupNames() {
        TreeSet<String> names = new TreeSet<>();
        users.values().forEach(user -> names.addAll(user.entry.groups));
        return names;
    }

    @Override
    public UserKey getRemoteUserKey(HttpServletRequest request) {
        // The user comes from a request attribute that this program's own filter sets, not from
        // Confluence's login session.
        Object user = request.getAttribute(REMOTE_USER);
        return user instanceof ConfluenceUser ? ((ConfluenceUser) user).getKey() : null;
    }

    @Override
    public boolean isAdmin(UserKey userKey) {
        SiteUser user = (SiteUser) getUserByKey(userKey);
        return user != null && user.entry.admin;
    }

    @Override
    public boolean isSystemAdmin(UserKey userKey) {
        SiteUser user = (SiteUser) getUserByKey(userKey);
        return user != null && user.entry.systemAdmin;
    }

    // PermissionManager

    /**
     * Everyone may view everything; Confluence admins and the space's admins administer it.
     */
    @Override
    public boolean hasPermission(User user, Permission permission, Object target) {
        if (permission == Permission.VIEW) {
            return true;
        }
        SiteUser siteUser = user == null ? null : users.get(user.getName());
        if (siteUser == null) {
            return false;
        }
        Space space = target instanceof Space ? (Space) target
                : target instanceof AbstractPage ? ((AbstractPage) target).getSpace() : null;
        // Every permission other than viewing gets the same answer, so editing or creating is
        // granted exactly when administering is, unlike Confluence, which grants each permission
        // on its own.
        return siteUser.entry.admin
                || space != null && spaces.get(space.getKey()).entry.admins.contains(siteUser.getName());
    }

    // PersonalInformationManager, LocaleManager, AccessModeService

    @Override
    public PersonalInformation getOrCreatePersonalInformation(User user) {
        SiteUser siteUser = users.get(user.getName());
        // Only the id is supplied here. For a user missing from the site file, the lambda fails
        // once it is called, whereas Confluence creates the record.
        return () -> siteUser.personalInformationId;
    }

    @Override
    public Locale getLocale(User user) {
        SiteUser siteUser = user == null ? null : users.get(user.getName());
        // Users without a locale fall back to English here, not to the site's configured default
        // locale as in Confluence.
        return siteUser == null || siteUser.entry.locale == null ? Locale.ENGLISH : Locale.forLanguageTag(siteUser.entry.locale);
    }

    @Override
    public boolean isReadOnlyAccessModeEnabled() {
        // The mode is fixed when the site file is loaded and nothing here changes it, unlike
        // Confluence, where administrators switch read-only mode while the site runs.
        return readOnly;
    }

    static final class SiteUser implements ConfluenceUser {
        final SiteFile.UserEntry entry;
        final String password;
        final long personalInformationId;

        SiteUser(SiteFile.UserEntry entry, long id) {
            this.entry = entry;
            this.password = entry.password;
            this.personalInformationId = 1000000 + id;
        }

        @Override
        public UserKey getKey() {
            // The key is built from the user name here, while Confluence assigns keys that have no
            // relation to the name.
            return new UserKey("key-" + entry.name);
        }

        @Override
        public String getName() {
            return entry.name;
        }

        @Override
        public String getFullName() {
            return entry.fullName;
        }

        @Override
        public String toString() {
            return entry.name;
        }
    }

    static final class SiteGroup implements Group {
        private final String name;

        SiteGroup(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }
    }

    static final class SiteSpace {
        final Space space;
        final SiteFile.SpaceEntry entry;

        SiteSpace(Space space, SiteFile.SpaceEntry entry) {
            this.space = space;
            this.entry = entry;
        }
    }

    /** The site file's JSON form. */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class SiteFile {
        public List<UserEntry> users = new ArrayList<>();
        public List<SpaceEntry> spaces = new ArrayList<>();
        public List<PageEntry> pages = new ArrayList<>();
        public List<PageEntry> blogPosts = new ArrayList<>();
        public boolean readOnly;

        public static class UserEntry {
            public String name;
            public String password;
            public String fullName;
            public List<String> groups = new ArrayList<>();
            public boolean admin;
            public boolean systemAdmin;
            public String locale;
        }

        public static class SpaceEntry {
            public String key;
            public String name;
            public boolean personal;
            public List<String> categories = new ArrayList<>();
            public List<String> admins = new ArrayList<>();
        }

        public static class PageEntry {
            public long id;
            public String space;
            public String title;
            public Long parent;
            public String body;
            public String date;
        }
    }
}
