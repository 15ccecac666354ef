package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * The name under which a command's progress is shown.
 */
public final class TaskName {
    private final String name;

    public TaskName(@NotNull String name) {
        this.name = name;
    }

    /**
     * Returns the name exactly as given to the constructor.
     */
    @Override
    public String toString() {
        return name;
    }
}
