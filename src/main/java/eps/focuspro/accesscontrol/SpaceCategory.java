package eps.focuspro.accesscontrol;

/**
 * A Confluence space category and whether translation is blocked in its spaces.
 */
public class SpaceCategory {
    private final String categoryName;
    private final boolean isBlocked;

    public SpaceCategory(final String categoryName, final boolean isBlocked) {
        this.categoryName = categoryName;
        this.isBlocked = isBlocked;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public boolean getIsBlocked() {
        return isBlocked;
    }
}
