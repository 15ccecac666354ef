package norterex;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Collects the refs that hosting providers add to the commit graph: per target, the refs' ids
 * (see RefTarget.getId) with the commits they point to.
 */
public class RefWriter {
    private final Map<RefTarget, Map<String, EntryType>> refs = new LinkedHashMap<>();

    public void write(@NotNull RefTarget target) {
        // Registers the target with no refs, so it is listed even when it stays empty; targets
        // keep the order of their first write.
        refs.computeIfAbsent(target, t -> new LinkedHashMap<>());
    }

    public void write(@NotNull String name, @NotNull EntryType commit, @NotNull RefTarget target, @NotNull GitRef ref) {
        // A second commit for the same id replaces the first.
        refs.computeIfAbsent(target, t -> new LinkedHashMap<>()).put(target.getId(name), commit);
    }

    @NotNull
    public Map<RefTarget, Map<String, EntryType>> getRefs() {
        return refs;
    }
}
