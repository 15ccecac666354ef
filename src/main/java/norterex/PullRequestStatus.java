package norterex;

/**
 * The state of a pull request: open until merged or declined; incoming when it comes from another
 * repository (a fork), so that it has to be fetched to be seen here.
 */
public interface PullRequestStatus {
    boolean isOpen();

    /**
     * In PullRequestInfo only an open pull request can be incoming.
     */
    boolean isIncoming();
}
