/*
 * Gathers the comments the view shows for one Bitbucket configuration and hands them over in one
 * call. run first reads each pull request's comments, then those of each commit in the collected
 * head set, appending the parsed comments and recording a label per target path. Replies are
 * linked to their parents only after every load, and the result then goes to node.setComments. The
 * comment list and the label map are fields that are cleared at the start of each run, so no run
 * carries over the previous one's results.
 */
package norterex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.simple.JSONObject;

/**
 * Loads the comments of a Bitbucket repository's pull requests, and those of commits: the given
 * ones and, to fetch all, the pull requests' heads.
 */
final class BitbucketCommentTask implements HostingAction {
    private final BitbucketConfiguration node;
    private final boolean fetchAll;
    private final Set commits;
    private final ActionCallback callback;
    private final List<BitbucketComment> comments = new ArrayList<>();
    private final Map<String, String> labels = new HashMap<>();

    BitbucketCommentTask(@NotNull BitbucketConfiguration node, boolean fetchAll, @Nullable Set commits, @NotNull ActionCallback callback,
                         @NotNull HostingViewState state, @NotNull Preferences prefs, @NotNull ProgressListener progress) {
        this.node = node;
        this.fetchAll = fetchAll;
        // Null becomes an empty set so run can copy it into heads without a check.
        this.commits = commits != null ? commits : Collections.emptySet();
        this.callback = callback;
    }

    @Override
    public void run(@Nullable Object target, @NotNull ProgressListener progress) {
        comments.clear();
        labels.clear();
        String repository = ((BitbucketRepo) node.getRepository()).getFullName();
        // The LinkedHashSet keeps the given commits first, in their order, and adding a head that
        // is already there leaves one entry.
        Set<EntryType> heads = new LinkedHashSet<>(commits);
        Set pullRequests = node.getPullRequests();
        for (PullRequestItem item : (Set<PullRequestItem>) (pullRequests != null ? pullRequests : Collections.emptySet())) {
            // head may be null when the source commit can't be resolved. The pull request's
            // comments still load, with no commit to show them at, and nothing is added to heads.
            EntryType head = RefreshContext.resolve(node.getRepositoryKey(), item.getSourceBranch().getCommit());
            load(new BitbucketTarget(repository, "pullrequests/" + item.getId().getNumber()), item.getId(), head, item.toString());
            if (fetchAll && head != null) {
                heads.add(head);
            }
        }
        for (EntryType commit : heads) {
            // Commit comments get an EntryId numbered 0 because they belong to no pull request.
            // The label keeps the first seven characters of the id, e.g. "Commit 1a2b3c4".
            load(new BitbucketTarget(repository, "commit/" + commit.getId()), new EntryId(repository, 0), commit,
                    "Commit " + commit.getId().substring(0, 7));
        }
        // Linking looks only within this run's list, so a reply whose parent was not loaded keeps
        // a null parent.
        BitbucketComment.link(comments);
        node.setComments(comments, labels, callback);
    }

    private void load(BitbucketTarget target, EntryId id, @Nullable EntryType commit, String label) {
        labels.put(target.getPath(), label);
        // The configuration's page limit caps how many pages are read, so comments beyond that
        // many pages are left out.
        for (Object comment : BitbucketRepo.getPages(target.getCommentsPath(), HostingConfiguration.getPageLimit())) {
            comments.add(BitbucketComment.parse((JSONObject) comment, target, id, commit));
        }
    }
}
