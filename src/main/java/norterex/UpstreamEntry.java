package norterex;

import org.jetbrains.annotations.Nullable;

/**
 * An entry that gives a ref's upstream, the remote ref it tracks.
 */
public interface UpstreamEntry {
    @Nullable
    RefName getTarget();

    @Nullable
    default RefName getRemoteRef() {
        return getTarget();
    }
}
