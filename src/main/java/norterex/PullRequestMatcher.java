package norterex;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The local copy of a pull request N: its fetched head refs/pulls/N and the local branch pr/N
 * made from it.
 */
public final class PullRequestMatcher {
    /**
     * Must match the whole name: refs/heads/pr/7 and refs/pulls/7 give 7; refs/heads/pr/7x or
     * refs/pull/7 give no key.
     */
    private static final Pattern KEY = Pattern.compile("refs/(?:heads/pr|pulls)/(\\d+)");

    private final GitRef ref;
    private final PullRequestItem item;
    private final BranchEntry entry;
    /**
     * The commit of the branch pr/N, compared with the fetched head.
     */
    private final EntryType branchCommit;

    public PullRequestMatcher(@NotNull GitRef ref, @NotNull PullRequestItem item, @NotNull BranchEntry entry, @NotNull EntryType branchCommit) {
        this.ref = ref;
        this.item = item;
        this.entry = entry;
        this.branchCommit = branchCommit;
    }

    @NotNull
    public static String branchName(int number) {
        return "pr/" + number;
    }

    /**
     * The fetched head, refs/pulls/N.
     */
    @NotNull
    public GitRef getRef() {
        return ref;
    }

    @NotNull
    public EntryType getEntryType() {
        return ref.getId();
    }

    /**
     * The configuration of the branch pr/N.
     */
    @NotNull
    public BranchEntry getEntry() {
        return entry;
    }

    @NotNull
    public PullRequestItem getItem() {
        return item;
    }

    /**
     * Whether source is the id ("owner/slug#N") or the number of the pull request.
     */
    public static boolean matchesId(@NotNull EntryId id, @NotNull String source) {
        // Either form matches: for id "owner/slug#7", both that text and "7" do.
        return source.equals(id.toString()) || source.equals(String.valueOf(id.getNumber()));
    }

    /**
     * Why the local copy can't be used: pr/N has moved away from the fetched head (conflicting),
     * or the pull request's head is another commit now (outdated); null if it can.
     */
    @Nullable
    public static PullRequestLocalState getState(@NotNull PullRequestInfo info, @NotNull PullRequestMatcher matcher) {
        // Checked before outdated, so a moved branch hides an outdated head.
        if (!matcher.branchCommit.equals(matcher.getEntryType())) {
            return PullRequestLocalState.conflicting;
        }
        String head = info.getSourceBranch().getCommit();
        // startsWith lets the provider's head be an abbreviated id; an unknown (null) head never
        // counts as outdated.
        return head != null && !matcher.getEntryType().getId().startsWith(head) ? PullRequestLocalState.outdated : null;
    }

    /**
     * The key that links a pull request (its EntryId) and the refs of its local copy
     * (refs/heads/pr/N, refs/pulls/N): the number N; null for other refs.
     */
    @Nullable
    public static String toKey(@NotNull Object id) {
        // An EntryId gives its number directly; anything else is matched by its text.
        if (id instanceof EntryId) {
            return String.valueOf(((EntryId) id).getNumber());
        }
        Matcher matcher = KEY.matcher(id.toString());
        return matcher.matches() ? matcher.group(1) : null;
    }

    @NotNull
    public static RefName getRefName(@NotNull PullRequestInfo info) {
        // Always the refs/pulls form, never pr/N.
        return RefName.parse("refs/pulls/" + info.getId().getNumber());
    }
}
