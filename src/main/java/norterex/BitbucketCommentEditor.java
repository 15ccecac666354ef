package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.simple.JSONObject;

/**
 * Sends a comment to Bitbucket: a new one, or the new text of one.
 */
final class BitbucketCommentEditor implements HostingAction {
    @Nullable
    private final BitbucketTarget target;
    @Nullable
    private final EntryType commit;
    @Nullable
    private final BitbucketComment edited;
    private final JSONObject body;

    /**
     * A new comment of the commit, in the repository that run is given; or the new text of
     * edited.
     */
    BitbucketCommentEditor(@NotNull EntryType commit, @Nullable BitbucketComment edited, @NotNull String text,
                           @NotNull AbstractHostingProvider provider, @NotNull Preferences prefs) {
        // An edit always goes to the edited comment's own target. Otherwise the target is built in
        // run from the repository and commit.
        this.target = edited != null ? (BitbucketTarget) edited.getTarget() : null;
        this.commit = commit;
        this.edited = edited;
        this.body = body(text);
    }

    /**
     * A new comment of the target, body as the API takes it.
     */
    BitbucketCommentEditor(@NotNull BitbucketTarget target, @Nullable EntryType commit, @NotNull JSONObject body) {
        this.target = target;
        this.commit = commit;
        // With no edited comment, run always posts a new comment.
        this.edited = null;
        this.body = body;
    }

    @NotNull
    static JSONObject body(@NotNull String text) {
        JSONObject body = new JSONObject();
        // This gives the shape {"content": {"raw": text}}.
        body.put("content", JsonHttpClient.newSingleObject("raw", text));
        return body;
    }

    @Override
    public void run(@Nullable Object repository, @NotNull ProgressListener progress) {
        // With no target, repository must be a BitbucketRepo and commit must be non-null.
        BitbucketTarget where = target != null ? target
                : new BitbucketTarget(((BitbucketRepo) repository).getFullName(), "commit/" + commit.getId());
        if (edited != null) {
            // PUT to comments/ID replaces the text of the existing comment. POST adds a new one.
            BitbucketRepo.CLIENT.put(where.getCommentsPath() + "/" + edited.getId(), JSONObject.class, body);
        }
        else {
            BitbucketRepo.CLIENT.post(where.getCommentsPath(), JSONObject.class, body);
        }
    }
}
