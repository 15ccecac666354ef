package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What a context menu is opened on: a view, and the commit selected in it, if one is.
 */
public final class SelectionContext {
    private final SelectionSource source;
    private final EntryType commit;

    public SelectionContext(@NotNull SelectionSource source, @Nullable EntryType commit) {
        this.source = source;
        // source is required; commit is null when nothing is selected in the view.
        this.commit = commit;
    }

    @NotNull
    public SelectionSource getSource() {
        return source;
    }

    @Nullable
    public EntryType getCommit() {
        return commit;
    }
}
