/*
 * Turns comment and pull request operations into actions against the Bitbucket API. Edits, replies
 * and new comments each become a BitbucketCommentEditor, which at run time posts or puts a JSON
 * body to a target's comments path. Deletion goes through BitbucketRootAction, and declining a
 * pull request is posted directly through the shared client. Reply and comment bodies start from
 * BitbucketCommentEditor.body and then gain a parent reference or an inline position before they
 * are sent.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.simple.JSONObject;

/**
 * Makes the tasks that change Bitbucket's comments and pull requests.
 */
final class BitbucketCommentHandler extends HostingCommentHandler {
    BitbucketCommentHandler(@NotNull Preferences prefs, @NotNull BitbucketProvider provider) {
        super(prefs, provider);
    }

    @Override
    @NotNull
    public DeleteCommentsCommand.Step createDeleteTask(@NotNull DatedEntry comment, @NotNull RepositoryRef ref, @NotNull CommentTarget target,
                                                       @NotNull ViewState state, @NotNull ProgressListener progress) {
        // The cast expects a comment loaded from Bitbucket, and any other kind throws
        // ClassCastException here; only the repository's key and the step's listener reach the
        // action.
        return (repository, where, command, timeout, monitor, pumpEvents, visibility, settings, listener) ->
                new BitbucketRootAction(this, prefs, (BitbucketComment) comment).run(repository.getKey(), provider, listener);
    }

    @Override
    @NotNull
    public HostingAction createEditTask(@NotNull DatedEntry comment, @NotNull String text, @NotNull RepositoryRef ref, @Nullable Object target,
                                        @NotNull ViewState state, @NotNull ProgressListener progress) {
        BitbucketComment edited = (BitbucketComment) comment;
        // The editor takes its target from the edited comment itself, so it needs no repository
        // when it runs, and it sends a PUT to the comments path followed by the edited comment's
        // id.
        return new BitbucketCommentEditor(edited.getEntryType(), edited, text, provider, prefs);
    }

    /**
     * The reply of an inline comment is one of its line too.
     */
    @Override
    @NotNull
    public HostingAction createReplyTask(@NotNull DatedEntry comment, @NotNull String text, @NotNull RepositoryRef ref, @Nullable Object target,
                                         @NotNull ViewState state, @NotNull ProgressListener progress) {
        JSONObject body = BitbucketCommentEditor.body(text);
        // The API ties a reply to its parent through a nested object of the form {"id": parentId}.
        JSONObject parent = new JSONObject();
        parent.put("id", comment.getId());
        body.put("parent", parent);
        // For an inline parent, inline() rebuilds its file path and line so the reply is sent with
        // the same position.
        if (comment instanceof BitbucketInlineComment) {
            body.put("inline", inline((BitbucketInlineComment) comment));
        }
        return new BitbucketCommentEditor((BitbucketTarget) comment.getTarget(), null, body);
    }

    @Override
    @NotNull
    public HostingAction createCommentTask(@NotNull PullRequestItem item, @Nullable FilePath path, int line, @NotNull String text) {
        JSONObject body = BitbucketCommentEditor.body(text);
        if (path != null) {
            JSONObject inline = JsonHttpClient.newSingleObject("path", path.getPath());
            inline.put("to", line);
            body.put("inline", inline);
        }
        return new BitbucketCommentEditor(target(item), null, body);
    }

    @Override
    @NotNull
    public HostingAction createRejectTask(@NotNull PullRequestItem item) {
        return (target, progress) -> BitbucketRepo.CLIENT.post("repositories/" + ((BitbucketRepo) item.getConfiguration().getRepository()).getFullName()
                + "/pullrequests/" + item.getId().getNumber() + "/decline", JSONObject.class, new JSONObject());
    }

    /**
     * Uses the same "pullrequests/N" path that BitbucketCommentTask loads, so a new comment is
     * posted under the target its list is read from.
     */
    private static BitbucketTarget target(PullRequestItem item) {
        return new BitbucketTarget(((BitbucketRepo) item.getConfiguration().getRepository()).getFullName(), "pullrequests/" + item.getId().getNumber());
    }

    private static JSONObject inline(BitbucketInlineComment comment) {
        JSONObject inline = JsonHttpClient.newSingleObject("path", comment.getPosition().getKey().getPath());
        inline.put(comment.getSide() == DiffSide.RIGHT ? "to" : "from", comment.getLine());
        return inline;
    }
}
