package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * A group of refs that the commit graph shows under a name, such as a hosting provider's pull
 * requests; its refs' ids begin with the prefix.
 */
public final class RefTarget {
    /**
     * No equals or hashCode, so maps keyed by targets, such as RefWriter's, tell targets apart by
     * instance rather than by name and prefix.
     */
    private final String name;
    private final String prefix;
    private final boolean virtual;

    private RefTarget(String name, String prefix, boolean virtual) {
        this.name = name;
        this.prefix = prefix;
        this.virtual = virtual;
    }

    /**
     * @param virtual the refs are not refs of the repository itself
     */
    @NotNull
    public static RefTarget create(@NotNull String name, @NotNull String prefix, boolean virtual) {
        return new RefTarget(name, prefix, virtual);
    }

    /**
     * The id of a ref of the target in the commit graph.
     */
    @NotNull
    public String getId(@NotNull String refName) {
        // Prefix "pr:" and ref name "7" give the id "pr:7".
        return prefix + refName;
    }

    @Override
    public String toString() {
        return name;
    }
}
