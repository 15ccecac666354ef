package norterex;

/**
 * Where a tree node's event happened (see PullRequestNode.handle).
 */
public final class EventContext {
}
