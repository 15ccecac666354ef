package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * A comment as views list it.
 */
public interface CommentItem {
    /**
     * The comment that CommentMatcher searches.
     */
    @NotNull
    DatedEntry getEntry();

    /**
     * Adds the comment's label, author and text.
     */
    void addTo(@NotNull GraphEvent collector);
}
