package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * How a hosting service and its pull requests are called.
 */
public final class HostingRepoInfo {
    private final String name;
    private final String categoryName;
    /**
     * Messages and menus use this name. getLowerCaseName derives its lower-case form.
     */
    private final String displayName;

    public HostingRepoInfo(@NotNull String name, @NotNull String categoryName, @NotNull String displayName) {
        this.name = name;
        this.categoryName = categoryName;
        this.displayName = displayName;
    }

    @NotNull
    public String getName() {
        return name;
    }

    /**
     * The name of the branch tree's category of pull requests.
     */
    @NotNull
    public String getCategoryName() {
        return categoryName;
    }

    /**
     * What a pull request is called: "Pull Request".
     */
    @NotNull
    public String getDisplayName() {
        return displayName;
    }

    @NotNull
    public String getLowerCaseName() {
        // This uses the default locale. For example, "Pull Request" gives "pull request".
        return displayName.toLowerCase();
    }
}
