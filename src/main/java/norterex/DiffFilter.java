package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Converts a side's decoded text before it is compared.
 */
public interface DiffFilter {
    /**
     * Returns the text unchanged.
     */
    DiffFilter NONE = text -> text;

    @NotNull
    String filter(@NotNull String text);
}
