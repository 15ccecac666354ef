/*
 * Holds what a hosting service reports of a pull request, fixed at construction, and derives its
 * status from it. A pull request is open only when its state is exactly OPEN. It is incoming when
 * it is open and its source branch's repository differs from the destination.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What a hosting service tells of a pull request.
 */
public class PullRequestInfo implements PullRequestStatus {
    private final EntryId id;
    private final String title;
    private final String state;
    private final String url;
    private final RemoteBranch sourceBranch;
    private final String destination;

    public PullRequestInfo(@NotNull EntryId id, @NotNull String title, @NotNull String state, @Nullable String url,
                           @NotNull RemoteBranch sourceBranch, @NotNull String destination) {
        this.id = id;
        this.title = title;
        this.state = state;
        this.url = url;
        this.sourceBranch = sourceBranch;
        this.destination = destination;
    }

    @NotNull
    public EntryId getId() {
        return id;
    }

    /**
     * The pull request's web page.
     */
    @Nullable
    public String getUrl() {
        return url;
    }

    @NotNull
    public RemoteBranch getSourceBranch() {
        return sourceBranch;
    }

    @Override
    public boolean isOpen() {
        // Case matters, so a state of "open" counts as not open.
        return "OPEN".equals(state);
    }

    @Override
    public boolean isIncoming() {
        // A closed pull request is never incoming, whatever its source; the source's repository is
        // compared with the destination string by equals.
        return isOpen() && !sourceBranch.getRepository().equals(destination);
    }

    @Override
    public String toString() {
        // Number 12 and title "Fix" give "#12 Fix".
        return "#" + id.getNumber() + " " + title;
    }
}
