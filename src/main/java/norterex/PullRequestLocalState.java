package norterex;

/**
 * Why the local copy of a pull request (its branch pr/N) can't be used: it has commits of its own
 * (conflicting), or the pull request moved on since it was fetched (outdated).
 */
public enum PullRequestLocalState {
    /**
     * getState checks conflicting first, so a copy that is both reports conflicting.
     */
    conflicting, outdated
}
