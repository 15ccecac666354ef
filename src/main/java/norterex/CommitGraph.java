package norterex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Commits in display order with their parent ids, first parent first. A commit's order number is
 * its position in that order; a parent id never added as a commit has a node but no order.
 * Every id is kept as one instance, so keys may be compared by identity.
 */
public class CommitGraph {

    /**
     * Maps an id to its one GraphNode. Every key is taken from the node, so equal ids share one
     * instance.
     */
    private final Map nodes = new HashMap();
    private final Map parents = new HashMap();
    private final Map orders = new HashMap();
    private final List keys = new ArrayList();

    public void add(@NotNull Object id, @NotNull List parentIds) {
        // node(id).key() replaces the caller's id with the kept instance, so an equal id passed
        // later maps to the first one.
        Object key = node(id).key();
        List list = new ArrayList();
        for (Object parentId : parentIds) {
            list.add(node(parentId).key());
        }
        keys.add(key);
        parents.put(key, list);
        // The order is the number of commits added so far, e.g. 0, 1, 2. Adding the same id twice
        // gives it a new order and a second entry in keys.
        orders.put(key, (long) orders.size());
    }

    @NotNull
    public List parents(@NotNull Object id) {
        List list = (List) parents.get(id);
        // Gives an empty list for an id never added as a commit, including a parent-only node.
        return list != null ? list : Collections.emptyList();
    }

    @NotNull
    public GraphNode node(@NotNull Object id) {
        return (GraphNode) nodes.computeIfAbsent(id, GraphNode::new);
    }

    @Nullable
    public Long order(@NotNull Object id) {
        // Null for a parent that was never added as a commit.
        return (Long) orders.get(id);
    }

    @NotNull
    List keys() {
        return keys;
    }
}
