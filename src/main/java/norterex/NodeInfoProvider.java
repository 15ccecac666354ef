package norterex;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Answers the layout's questions about commits from the graph. A commit's offset is the number of
 * its line: walking the commits in display order, a commit not yet on a line starts the next one,
 * and its first parent, if on none yet, continues it. No commit has a preferred lane.
 */
public class NodeInfoProvider {

    private final CommitGraph graph;
    private final Map offsets = new HashMap();

    public NodeInfoProvider(@NotNull CommitGraph graph) {
        this.graph = graph;
        int lines = 0;
        for (Object key : graph.keys()) {
            if (!offsets.containsKey(key)) {
                offsets.put(key, lines++);
            }
            List parents = graph.parents(key);
            if (!parents.isEmpty()) {
                offsets.putIfAbsent(parents.get(0), offsets.get(key));
            }
        }
    }

    @Nullable
    public Integer lane(@NotNull Object key) {
        return null;
    }

    public int offset(@NotNull Object key) {
        Integer offset = (Integer) offsets.get(key);
        return offset != null ? offset : Integer.MAX_VALUE;
    }

    public boolean isMerge(@NotNull Object key) {
        return graph.parents(key).size() >= 2;
    }
}
