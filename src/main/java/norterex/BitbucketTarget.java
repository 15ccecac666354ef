package norterex;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * A Bitbucket repository ("owner/slug") or a pull request or commit of it ("pullrequests/N",
 * "commit/ID"; empty for the repository).
 */
public final class BitbucketTarget implements CommentTarget {
    private final String fullName;
    private final String path;

    public BitbucketTarget(@NotNull String fullName, @NotNull String path) {
        this.fullName = fullName;
        this.path = path;
    }

    /**
     * The repository's path on the web host.
     */
    @NotNull
    public PathResolver getResolver() {
        return PathResolver.of(fullName);
    }

    @NotNull
    public String getPath() {
        return path;
    }

    /**
     * The API's path of the target's comments.
     */
    @NotNull
    public String getCommentsPath() {
        // For example: "repositories/owner/slug/pullrequests/5/comments".
        return "repositories/" + fullName + "/" + path + "/comments";
    }

    @Override
    @NotNull
    public WebUrl getBaseUrl() {
        // This is always the default configuration's web URL, whatever the repository.
        return WebUrl.of(BitbucketProvider.DEFAULT_CONFIG.getWebUrl());
    }

    @Override
    public boolean equals(Object o) {
        // It matches hashCode: both fullName and path must be equal.
        return o instanceof BitbucketTarget && ((BitbucketTarget) o).fullName.equals(fullName) && ((BitbucketTarget) o).path.equals(path);
    }

    @Override
    public int hashCode() {
        return Objects.hash(fullName, path);
    }

    @Override
    public String toString() {
        // For example, "owner/slug pullrequests/5", or just "owner/slug" for the repository.
        return path.isEmpty() ? fullName : fullName + " " + path;
    }
}
