package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * A user or workspace of a hosting service, by name.
 */
public final class Owner {
    private final String name;

    /**
     * Owners compare by identity, so two owners with one name are not equal.
     */
    public Owner(@NotNull String name) {
        this.name = name;
    }

    @NotNull
    public String getName() {
        return name;
    }
}
