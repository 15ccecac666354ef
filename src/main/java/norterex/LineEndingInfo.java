package norterex;

import org.jetbrains.annotations.Nullable;

/**
 * A file's line ending.
 */
public interface LineEndingInfo {
    /**
     * The line separator, null when there is no single one.
     */
    @Nullable
    String getInfo();
}
