package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * The action that works on a pull request (see AbstractHostingProvider.createEditAction).
 */
public abstract class Worker extends MenuAction {
    /**
     * The name goes to MenuAction as given.
     */
    protected Worker(@NotNull String name) {
        super(name);
    }
}
