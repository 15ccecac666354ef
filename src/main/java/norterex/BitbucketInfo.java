/*
 * Names Bitbucket and its pull requests, plural and singular, for display.
 */
package norterex;

public final class BitbucketInfo {
    public static final HostingRepoInfo INFO = new HostingRepoInfo("Bitbucket", "Pull Requests", "Pull Request");

    private BitbucketInfo() {
    }
}
