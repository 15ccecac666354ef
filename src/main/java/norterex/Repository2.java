package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * The repository that a comparison belongs to, as far as the comparison needs it.
 */
public class Repository2 {
    private final ProgressListener progressListener;

    public Repository2(@NotNull ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    /**
     * The listener that the repository's tasks report to.
     */
    @NotNull
    public ProgressListener getProgressListener() {
        return progressListener;
    }
}
