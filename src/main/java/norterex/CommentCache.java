package norterex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * The review comments (comments of lines) of commits: per commit and file, the threads.
 */
public final class CommentCache {
    /**
     * Insertion order is kept: commits and paths in the order first added, threads in add order.
     */
    private final Map<EntryType, Map<FilePath, List<CommentNode>>> threads = new LinkedHashMap<>();

    public void add(EntryType commit, @NotNull FilePath path, @NotNull CommentNode thread) {
        threads.computeIfAbsent(commit, c -> new LinkedHashMap<>()).computeIfAbsent(path, p -> new ArrayList<>()).add(thread);
    }

    @NotNull
    public Set getCommits() {
        // The live key set, not a copy.
        return threads.keySet();
    }

    @NotNull
    public Set getPaths(EntryType commit) {
        // An unknown commit gives an empty set.
        return threads.getOrDefault(commit, Collections.emptyMap()).keySet();
    }

    /**
     * The comments of the threads of a side (or both): each thread's first comment, then its
     * replies, each followed by its own.
     */
    @NotNull
    public List getComments(EntryType commit, @NotNull FilePath path, @NotNull DiffSide side) {
        List result = new ArrayList();
        for (CommentNode thread : threads.getOrDefault(commit, Collections.emptyMap()).getOrDefault(path, Collections.emptyList())) {
            // A thread is chosen by its first comment's side. Its replies follow whatever their
            // own side is.
            if (side == DiffSide.BOTH || thread.getEntry().getSide() == side) {
                addThread(thread, result);
            }
        }
        return result;
    }

    /**
     * Depth first: thread A with reply B (itself answered by C) and reply D gives A, B, C, D.
     */
    private static void addThread(CommentNode node, List result) {
        result.add(node);
        for (CommentNode child : node.getChildren()) {
            addThread(child, result);
        }
    }
}
