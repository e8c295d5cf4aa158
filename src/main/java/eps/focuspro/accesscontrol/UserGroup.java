/*
 * Holds one group's permissions as a value: the constructor copies the global set and every
 * per-space set into fresh EnumSets, so later changes to the caller's sets do not reach the group.
 * BaseAccessControlSettingsManager builds a new UserGroup for each change and stores it, and
 * AccessControlManager reads the sets back through the getters.
 */
package eps.focuspro.accesscontrol;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A Confluence group with its global permissions and its permissions per space key.
 */
public class UserGroup {
    private final String name;
    private final Set<Permission> globalPermissions;
    private final Map<String, Set<Permission>> spacePermissions;

    public UserGroup(final String name, final Set<Permission> globalPermissions,
                     final Map<String, Set<Permission>> spacePermissions) {
        this.name = name;
        this.globalPermissions = copyOf(globalPermissions);
        this.spacePermissions = new HashMap<>();
        // The outer map is rebuilt as a HashMap and each space's set is copied, so no per-space
        // set handed in is shared with this group.
        spacePermissions.forEach((spaceKey, permissions) -> this.spacePermissions.put(spaceKey, copyOf(permissions)));
    }

    public String name() {
        return name;
    }

    public Set<Permission> getAssignedGlobalPermissions() {
        return globalPermissions;
    }

    public Map<String, Set<Permission>> getAssignedSpacePermissions() {
        return spacePermissions;
    }

    /**
     * A space without entries gives an empty set.
     */
    public Set<Permission> getAssignedSpacePermissionsForSpace(final String spaceKey) {
        // Returns the held set for a known space, or an immutable empty set; the settings manager
        // copies it before adding or removing.
        return spacePermissions.getOrDefault(spaceKey, Collections.emptySet());
    }

    private static Set<Permission> copyOf(final Set<Permission> permissions) {
        // noneOf plus addAll rather than EnumSet.copyOf, because copyOf throws for an empty
        // collection that is not itself an EnumSet.
        final Set<Permission> copy = EnumSet.noneOf(Permission.class);
        copy.addAll(permissions);
        return copy;
    }

    @Override
    public String toString() {
        return "UserGroup{name='" + name + "', global=" + globalPermissions + ", spaces=" + spacePermissions + '}';
    }
}
