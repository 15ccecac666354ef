/*
 * Refresh hook that delegates to the wrapped diff's refreshDiff.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

final class DiffRefresher extends DiffHelper {
    private final DiffBase diff;

    public DiffRefresher(@NotNull DiffBase diff) {
        this.diff = diff;
    }

    @Override
    protected void refresh() {
        this.diff.refreshDiff();
    }
}
