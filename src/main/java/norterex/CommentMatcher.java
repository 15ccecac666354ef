package norterex;

import java.text.DateFormat;

import org.jetbrains.annotations.NotNull;

public final class CommentMatcher {
    private CommentMatcher() {
    }

    /**
     * Whether the comment's author, date or text holds what the collector searches for (in any
     * case); if so, the collector takes the match colours.
     */
    public static boolean matches(@NotNull CommentItem item, @NotNull GraphEvent collector, @NotNull DateFormat format,
                                  int foreground, int background) {
        DatedEntry entry = item.getEntry();
        // Author, formatted date and text are joined by spaces, so a query may span two of them,
        // e.g. the author's name and the date.
        String text = entry.getAuthor().getName() + " " + format.format(entry.getDate()) + " " + entry.getText();
        // Both sides are lowercased in the default locale. An empty query matches every comment.
        if (!text.toLowerCase().contains(collector.getQuery().toLowerCase())) {
            return false;
        }
        // Colours are set only on a match. A miss leaves the collector unchanged.
        collector.setColors(foreground, background);
        return true;
    }
}
