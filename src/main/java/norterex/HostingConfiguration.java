package norterex;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What a hosting provider knows of a repository: the open pull requests of its hosted repository
 * (refresh), their local copies, and the comments (loaded by the provider's comment task).
 */
public abstract class HostingConfiguration {
    private static final Log LOG = LogFactory.getLog("norterex.hosting");

    private final HostedRepository repository;
    private final RepositoryRef ref;
    private final RemoteSettings settings;
    /**
     * takeStateFrom does not copy this map or the provider. Nodes stay with the configuration they
     * were added to.
     */
    private final Map commentMap = new HashMap();
    private AbstractHostingProvider provider;
    /**
     * This starts empty rather than null, so getRemoteConfig never returns null.
     */
    private RemoteConfig remoteConfig = RemoteConfig.empty();
    /**
     * Null means no refresh has succeeded yet. An empty set means one did and found no pull
     * requests.
     */
    private Set pullRequests;
    private Map matchers = Collections.emptyMap();
    private Set comments;
    private Map commentsByCommit;
    private CommentCache commentCache;

    protected HostingConfiguration(@NotNull HostedRepository repository, @NotNull RepositoryRef ref, @NotNull RemoteSettings settings) {
        this.repository = repository;
        this.ref = ref;
        this.settings = settings;
    }

    /**
     * The comments' rows per commit: those of whole pull requests and commits.
     */
    protected abstract Map buildBranchMap(@NotNull Collection comments, Map labels, @NotNull RemoteSettings settings);

    /**
     * The threads of the comments of lines.
     */
    protected abstract CommentCache buildStructure(@NotNull Collection comments, Map labels, @NotNull RepositoryKey repositoryKey,
                                                   @NotNull ActionCallback callback, @NotNull RemoteSettings settings);

    /**
     * The most pages of comments read per pull request or commit; 0 turns comments off.
     */
    static int getPageLimit() {
        // The property is clamped to 0 through Integer.MAX_VALUE, and 10 is used when it is not
        // set.
        return PropertyLookup.getInt("hosting.pullRequestCommentPageLimit", 0, Integer.MAX_VALUE, 10);
    }

    public boolean isCommentsEnabled() {
        return getPageLimit() > 0;
    }

    /**
     * Whether the refresh found pull requests.
     */
    public synchronized boolean isAvailable() {
        return pullRequests != null && !pullRequests.isEmpty();
    }

    void attach(@NotNull AbstractHostingProvider provider) {
        this.provider = provider;
    }

    @NotNull
    AbstractHostingProvider getProvider() {
        return provider;
    }

    /**
     * This locks itself first, then the old configuration. The new one shows what the old one knew
     * until its own refresh replaces it.
     */
    synchronized void takeStateFrom(@NotNull HostingConfiguration old) {
        synchronized (old) {
            remoteConfig = old.remoteConfig;
            pullRequests = old.pullRequests;
            matchers = old.matchers;
            comments = old.comments;
            commentsByCommit = old.commentsByCommit;
            commentCache = old.commentCache;
        }
    }

    /**
     * Reads the open pull requests, and finds their local copies among the refs (refs/pulls/N and
     * the branch pr/N). A failure is reported to the provider's progress listener; a cancelled
     * refresh keeps what was known.
     */
    public void refresh(@NotNull Set refs, @NotNull TaskMonitor monitor) {
        // The remotes are read before the pull requests and stored together with them.
        RemoteConfig config = HostedRepository.readRemotes(getRepositoryKey());
        List<PullRequestItem> items;
        try {
            items = repository.loadPullRequests(this);
        }
        catch (Exception e) {
            // On failure nothing is stored and the provider is not told, so the earlier pull
            // requests stay. The message names where a token is made, and names the scopes only
            // when the service has some.
            LOG.warn("Could not load the pull requests of " + repository + ": " + e);
            HostingDefaults defaults = provider.getDefaults();
            Notification.create("sgPullRequestsFailed", null, "Could not load the pull requests of " + repository,
                    e.getMessage() + "\nAn access token is made at " + defaults.getTokenUrl()
                            + (defaults.getScopes() != null ? " with the scopes " + defaults.getScopes() : ""),
                    false, provider.context.getProgressListener());
            return;
        }
        // A refresh cancelled after loading also stores nothing.
        if (monitor.isCancelled()) {
            return;
        }
        Map<String, GitRef> refsByName = new HashMap<>();
        for (GitRef r : (Set<GitRef>) refs) {
            refsByName.put(r.getName(), r);
        }
        // Insertion order keeps the order of the pull requests as loaded.
        Map found = new LinkedHashMap();
        for (PullRequestItem item : items) {
            String branch = PullRequestMatcher.branchName(item.getId().getNumber());
            GitRef head = refsByName.get(PullRequestMatcher.getRefName(item).getFullName());
            GitRef local = refsByName.get("refs/heads/" + branch);
            BranchEntry entry = config.findBranchEntry(RefName.ofBranch(branch));
            // A pull request has a local copy only when its head ref, its local branch and a
            // config entry for that branch all exist.
            if (head != null && local != null && entry != null) {
                found.put(entry.getBranch(), new PullRequestMatcher(head, item, entry, local.getId()));
            }
        }
        // All three fields change under one lock. Readers never see pull requests together with
        // matchers of an earlier refresh.
        synchronized (this) {
            remoteConfig = config;
            pullRequests = new LinkedHashSet(items);
            matchers = found;
        }
        // The provider is told after the lock is released.
        provider.refreshStateOf(this);
    }

    /**
     * Refreshes the provider's pull requests of the repository.
     */
    void refreshPullRequests() {
        provider.refreshPullRequests(new RefreshContext(getRepositoryKey()), new TaskMonitor(), false, true);
    }

    /**
     * Loads the comments of the pull requests and of the compared commit.
     */
    public void refreshComments(@NotNull CommitComparison comparison) {
        // fetchAll is false, and only the compared commit is added to the pull requests' comments.
        loadComments(false, Collections.singleton(comparison.getRevisions().getCommit()));
    }

    /**
     * Loads the comments again after a change: those of the pull requests, their heads and the
     * commits loaded before.
     */
    void reloadComments() {
        Set commits = new LinkedHashSet();
        // The commits are collected under the lock. The load runs outside it, so readers are not
        // held while it runs.
        synchronized (this) {
            if (commentsByCommit != null) {
                commits.addAll(commentsByCommit.keySet());
            }
            if (commentCache != null) {
                commits.addAll(commentCache.getCommits());
            }
        }
        // The maps may hold a null key, and null is no commit to load.
        commits.remove(null);
        loadComments(true, commits);
    }

    private void loadComments(boolean fetchAll, @NotNull Set commits) {
        ProgressListener progress = provider.context.getProgressListener();
        try {
            // The action runs on this thread. Its failure is logged and reported to the user, not
            // thrown.
            provider.doCreateCommentAction(this, fetchAll, commits, provider::refreshStateOf, new HostingViewState(), provider.prefs, progress)
                    .run(null, progress);
        }
        catch (Exception e) {
            LOG.warn("Could not load the comments of " + repository + ": " + e);
            // getMessage may be null, and String.valueOf turns it into "null".
            Notification.create("sgCommentsFailed", null, "Could not load the comments of " + repository, String.valueOf(e.getMessage()),
                    false, progress);
        }
    }

    /**
     * Takes the loaded comments; labels tells where each was made (see BitbucketComment.getTargetPath).
     */
    void setComments(@NotNull Collection comments, @NotNull Map labels, @NotNull ActionCallback callback) {
        // Both views are built before locking, then swapped in together with the comments.
        Map byCommit = buildBranchMap(comments, labels, settings);
        CommentCache cache = buildStructure(comments, labels, getRepositoryKey(), callback, settings);
        synchronized (this) {
            this.comments = new LinkedHashSet(comments);
            commentsByCommit = byCommit;
            commentCache = cache;
        }
        // The callback runs after the lock is released.
        callback.loaded(this);
    }

    /**
     * The pull request whose head is the commit, if any.
     */
    @Nullable
    public static PullRequestItem findPullRequestForCommit(@NotNull EntryType commit, @NotNull HostingConfiguration d) {
        return findItem(commit, d);
    }

    @Nullable
    public static PullRequestItem findItem(@NotNull EntryType commit, @NotNull HostingConfiguration d) {
        Set pullRequests = d.getPullRequests();
        // Pull requests that have not been loaded yet count as none.
        for (PullRequestItem item : (Set<PullRequestItem>) (pullRequests != null ? pullRequests : Collections.emptySet())) {
            String head = item.getSourceBranch().getCommit();
            // The stored head may be a shortened id, so it is matched as a prefix. For example,
            // "1a2b" matches "1a2b3c4d...". An empty head would match every commit, so it is
            // skipped.
            if (head != null && !head.isEmpty() && commit.getId().startsWith(head)) {
                return item;
            }
        }
        return null;
    }

    /**
     * The local copy of a pull request, if it has one.
     */
    @Nullable
    public synchronized PullRequestMatcher getLocalInfo(@NotNull PullRequestItem item) {
        for (PullRequestMatcher matcher : (Collection<PullRequestMatcher>) matchers.values()) {
            // Matching is by number, not identity, so an item from a newer refresh still finds its
            // copy.
            if (matcher.getItem().getId().getNumber() == item.getId().getNumber()) {
                return matcher;
            }
        }
        return null;
    }

    @NotNull
    public HostedRepository getRepository() {
        return repository;
    }

    @NotNull
    public RepositoryRef getRepositoryRef() {
        return ref;
    }

    @NotNull
    public RepositoryRef getRef() {
        return ref;
    }

    @NotNull
    public RepositoryKey getRepositoryKey() {
        return ref.getKey();
    }

    @NotNull
    public synchronized RemoteConfig getRemoteConfig() {
        return remoteConfig;
    }

    /**
     * The PullRequestItems; null until a refresh read them.
     */
    @Nullable
    public synchronized Set getPullRequests() {
        return pullRequests;
    }

    /**
     * The local copies (PullRequestMatchers) by their branches.
     */
    @NotNull
    public synchronized Map getPullRequestsByBranch() {
        // This is the same map as getMatchers. refresh replaces the map rather than changing it,
        // so a returned map stays as it was.
        return matchers;
    }

    @NotNull
    public synchronized Map getMatchers() {
        return matchers;
    }

    @Nullable
    public synchronized Set getComments() {
        return comments;
    }

    /**
     * The rows of the comments of whole pull requests and commits, by commit.
     */
    @Nullable
    public synchronized Map getCommentsByCommit() {
        return commentsByCommit;
    }

    @Nullable
    public synchronized CommentCache getCommentCache() {
        return commentCache;
    }

    /**
     * The nodes that providers added, by commit.
     */
    @NotNull
    public Map getCommentMap() {
        return commentMap;
    }

    public void addNode(@NotNull EntryType commit, @NotNull Node node) {
        // A later node for the same commit replaces the earlier one.
        commentMap.put(commit, node);
    }
}
