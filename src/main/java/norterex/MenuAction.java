/*
 * A menu item's name is set once, its enabled flag starts true and can change, and subclasses
 * supply run.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * An item of a context menu.
 */
public abstract class MenuAction {
    private final String name;
    private boolean enabled = true;

    protected MenuAction(@NotNull String name) {
        this.name = name;
    }

    @NotNull
    public String getName() {
        return name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public abstract void run();
}
