package eps.focuspro.accesscontrol;

/**
 * The translation permissions a user group can hold, globally or per space. Stored by name in
 * EctACPermissions. NONE marks a group that is listed but holds no other permission.
 */
public enum Permission {
    VIEW_TRANSLATION("View translations"),
    CREATE_TRANSLATION("Create translations"),
    EDIT_TRANSLATION("Edit translations"),
    MANAGE_GLOSSARY("Manage glossaries"),
    PERMISSION_MANAGEMENT("Manage permissions"),
    SPACE_PERMISSION_MANAGEMENT("Manage space permissions"),
    CONFIGURATION("Configuration"),
    NONE("None");

    private final String displayName;

    Permission(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
