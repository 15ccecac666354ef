package norterex;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Answers the layout's questions about commits from the graph. A commit's offset is the number of
 * its line. Walking the commits in display order, a commit on no line yet starts the next one,
 * then each of its other parents on none does, in parent order; a line goes down first parents
 * as far as they are on no line. No commit has a preferred lane.
 */
public class NodeInfoProvider {

    private final CommitGraph graph;
    private final Map offsets = new HashMap();

    public NodeInfoProvider(@NotNull CommitGraph graph) {
        this.graph = graph;
        int lines = 0;
        // Keys come in display order, so commits shown earlier get lower line numbers.
        for (Object key : graph.keys()) {
            List parents = graph.parents(key);
            // The commit itself comes first, then each parent but the first, so a merge's side
            // branches take the next lines.
            lines = startLine(key, lines);
            for (int k = 1; k < parents.size(); k++) {
                lines = startLine(parents.get(k), lines);
            }
        }
    }

    private int startLine(Object key, int line) {
        if (offsets.containsKey(key)) {
            return line;
        }
        for (Object at = key; at != null && !offsets.containsKey(at); ) {
            offsets.put(at, line);
            List parents = graph.parents(at);
            at = parents.isEmpty() ? null : parents.get(0);
        }
        // The count goes up only when a line was started.
        return line + 1;
    }

    @Nullable
    public Integer lane(@NotNull Object key) {
        return null;
    }

    public int offset(@NotNull Object key) {
        Integer offset = (Integer) offsets.get(key);
        // A commit not reached from the graph's keys sorts after all the others.
        return offset != null ? offset : Integer.MAX_VALUE;
    }

    public boolean isMerge(@NotNull Object key) {
        // Two or more parents make a merge.
        return graph.parents(key).size() >= 2;
    }
}
