package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * A ref of a repository, by its full name, with the object it points to.
 */
public final class GitRef {
    private final String name;
    private final EntryType id;

    public GitRef(@NotNull String name, @NotNull EntryType id) {
        this.name = name;
        this.id = id;
    }

    @NotNull
    public String getName() {
        return name;
    }

    @NotNull
    public EntryType getId() {
        return id;
    }

    @Override
    public String toString() {
        // Shows the full name alone, so a list of refs shows their names.
        return name;
    }
}
