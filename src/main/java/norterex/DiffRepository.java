package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * The repository that a comparison belongs to, as far as the comparison needs it.
 */
public class DiffRepository {
    private final ProgressListener progressListener;

    public DiffRepository(@NotNull ProgressListener progressListener) {
        // Fixed at construction, and returned for every comparison of this repository.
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
