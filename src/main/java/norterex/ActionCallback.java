package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Hears that a configuration's comments were loaded.
 */
public interface ActionCallback {
    void loaded(@NotNull HostingConfiguration configuration);
}
