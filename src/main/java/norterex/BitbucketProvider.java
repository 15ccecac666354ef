/*
 * Plugs Bitbucket into the generic hosting provider. It creates BitbucketConfiguration objects,
 * fills the tree with RefNodes taken from a configuration's matchers, writes those refs out, wraps
 * pull requests as BitbucketRepoHandler nodes, and builds web and commit URLs. Most base-class
 * hooks here cast the general configuration or item to its Bitbucket type and forward to a
 * Bitbucket-specific method. Those casts rely on the base class passing only objects this provider
 * created. Comment features are limited to BitbucketTarget targets, BitbucketRepositoryItem items
 * and BitbucketComment entries.
 */
package norterex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BitbucketProvider extends AbstractHostingProvider {

    /**
     * Built once from the Endpoints URLs and shared by every instance through getDefaults; the
     * last argument is null.
     */
    public static final HostingDefaults DEFAULT_CONFIG =
            new HostingDefaults(Endpoints.apiUrl(), Endpoints.webUrl(), Endpoints.tokenUrl(), null);

    private final Preferences preferences;
    private final HostingContext hostingContext;

    public BitbucketProvider(@NotNull Preferences prefs, @NotNull ConfigurationStore configStore, @NotNull HostingContext context) {
        // Passes "Bitbucket" as the display name and "bitbucket" as the identifier string. The
        // base class also keeps its own preferences, which getPreferences returns.
        super("Bitbucket", RemoteSettings.DEFAULT, BitbucketInfo.INFO, configStore, prefs, context, true, "bitbucket");
        this.preferences = prefs;
        this.hostingContext = context;
    }

    protected BitbucketConfiguration createBitbucketConfiguration(@NotNull BitbucketRepo repository, @NotNull RepositoryRef ref,
                                       @NotNull RemoteSettings settings) {
        return new BitbucketConfiguration(repository, ref, settings);
    }

    @Override
    public HostingRepoInfo getHostType() {
        return BitbucketInfo.INFO;
    }

    @Override
    public HostingDefaults getDefaults() {
        return DEFAULT_CONFIG;
    }

    @Override
    protected BitbucketRepo findHostedRepository(@NotNull RepositoryRef atRef) {
        // The repository for a ref is resolved by BitbucketAction.repoFor, using the preferences
        // held by the base class.
        return BitbucketAction.repoFor(atRef, getPreferences());
    }

    /**
     * Adds one RefNode per matcher, keyed by the matcher's entry type; refreshContext and monitor
     * are not consulted here.
     */
    protected void populateTree(@NotNull BitbucketConfiguration configuration, @NotNull RefreshContext refreshContext, @NotNull TaskMonitor monitor) {
        Collection<PullRequestMatcher> matchers = configuration.getMatchers().values();
        for (PullRequestMatcher matcher : matchers) {
            // Each matcher adds one node under its entry type, so matchers that share an entry
            // type put several nodes under that key.
            configuration.addNode(matcher.getEntryType(), new RefNode(matcher.getRef(), matcher.getEntryType(), this));
        }
    }

    @Override
    public void writeRefs(@NotNull RefreshContext refreshContext, @NotNull RefWriter writer) {
        // The branch ref is written first, then one line for each qualifying node.
        writer.write(getBranchRef());
        Collection<Node> nodes = this.getCommentMap(refreshContext.getKey()).values();
        for (Node node : nodes) {
            // The identity check keeps only RefNodes made by this provider instance, so nodes that
            // other providers put into the same comment map are skipped.
            if ((node instanceof RefNode) && (((RefNode) node).getProvider() == this)) {
                RefNode refNode = (RefNode) node;
                GitRef head = refNode.getRef();
                EntryType entryType = refNode.getEntryType();
                // Writes the head's short name, its entry type, the branch ref and the head ref
                // itself.
                writer.write(RefUtils.shortName(head), entryType, getBranchRef(), head);
            }
        }
    }

    /**
     * Wraps every matcher as a remote comment and merges it with local ones; reusedEntries collects
     * entries already merged so duplicates are not added twice.
     */
    protected List collectNodes(@NotNull BitbucketConfiguration configuration, @NotNull Map matchersByBranch,
                                   @NotNull Set remaining, @NotNull Map previousEntriesByKey,
                                   @NotNull BranchState branchState) {
        List items = new ArrayList<>();
        Set reusedEntries = new HashSet<>();
        for (PullRequestMatcher matcher : (Collection<PullRequestMatcher>) matchersByBranch.values()) {
            // One reusedEntries set is shared across all matchers, so an entry already merged for
            // one matcher is seen by the later calls.
            mergeLocalComment(new BitbucketRemoteComment(matcher, matcher.getEntry(), BitbucketInfo.INFO), reusedEntries, previousEntriesByKey, items);
        }
        // Changes the caller's set in place. After merging, refs whose name starts with
        // "refs/pulls/" are dropped, so "refs/pulls/12/head" goes and "refs/heads/main" stays.
        remaining.removeIf((Predicate<GitRef>) ref -> ref.getName().startsWith("refs/pulls/"));
        return items;
    }

    @Override
    public boolean isCommentTargetSupported(@NotNull CommentTarget target) {
        return target instanceof BitbucketTarget;
    }

    public HostingAction createTask(@NotNull BitbucketConfiguration configuration, boolean fetchAll,
                                       @Nullable Set commits, @NotNull ActionCallback callback,
                                       @NotNull HostingViewState commentRenderer, @NotNull Preferences prefs,
                                       @NotNull ProgressListener progressListener) {
        return new BitbucketCommentTask(configuration, fetchAll, commits, callback, commentRenderer, prefs, progressListener);
    }

    @Override
    protected List buildRemoteEntries(Set pullRequests, @NotNull RemoteSettings settings) {
        List nodes = new ArrayList<>();
        // Each collected item becomes exactly one handler node, in the order collectItems returns
        // them.
        List<BitbucketRepositoryItem> items = this.collectItems(pullRequests);
        for (BitbucketRepositoryItem item : items) {
            nodes.add(new BitbucketRepoHandler(item, settings));
        }
        return nodes;
    }

    @Override
    public final boolean containsRef(@NotNull RepositoryKey key, @NotNull EntryType commit) {
        // A repository may have no configuration yet, and that case is checked on the next line.
        BitbucketConfiguration configuration = (BitbucketConfiguration) getConfigurationChecked(key);
        // True only when a configuration exists and findItem finds an item for this commit in it.
        return configuration != null && HostingConfiguration.findItem(commit, configuration) != null;
    }

    @Override
    @Nullable
    public String buildWebUrl(@NotNull RepositoryKey key, @NotNull Row row) {
        // Returns null when the provider is disabled for the key, when the row is not a
        // CommentRow, or when the target is not a BitbucketTarget.
        if (!isEnabled(key)) return null;
        if (!(row instanceof CommentRow)) return null;
        CommentRow comment = (CommentRow) row;
        CommentTarget target = comment.getTarget();
        if (!(target instanceof BitbucketTarget)) return null;
        EntryId id = comment.getComment().getEntryId();
        Owner owner = id.getOwner();
        // The base URL is resolved against "owner/slug"; for example, owner "team" and slug "repo"
        // resolve "team/repo".
        return target.getBaseUrl().resolve(owner.getName() + "/" + id.getSlug()).asString();
    }

    public boolean addComment(@NotNull RepositoryKey key, @NotNull EntryType commit, @NotNull BitbucketConfiguration configuration) {
        BitbucketRepositoryItem item = (BitbucketRepositoryItem) HostingConfiguration.findItem(commit, configuration);
        // With no item for this commit, no dialog is opened and false is returned.
        if (item == null) return false;
        ProgressListener listener = hostingContext.getProgressListener();
        // The dialog gets the repositories for the configuration's key, the theme name and the
        // context's progress listener. The item is passed only when the configuration has local
        // info for it, and null otherwise. In the editor lambda, the preferences parameter hides
        // the field of the same name.
        runCommentDialog(() -> DialogFactory.createDialog(new ArrayList<>(BitbucketRepo.of(configuration.getRepositoryKey())),
                        "Bitbucket", preferences.getSettingsRoot().getTheme().getName(), listener),
                null, configuration.getLocalInfo(item) != null ? item : null, configuration.getRef(), "Add Comment",
                (target, text, ref, preferences) -> new BitbucketCommentEditor(commit, null, text, this, preferences),
                listener);
        // Returns true once runCommentDialog returns; the dialog's outcome is not looked at here.
        return true;
    }

    @Override
    @NotNull
    public WebUrl createRemoteUrl(@NotNull HostingRemote remote, @NotNull EntryType commit) {
        // Assumes the remote's target is a BitbucketTarget; otherwise the cast throws.
        PathResolver resolver = ((BitbucketTarget) remote.getTarget()).getResolver();
        // Produces a commit link by appending "commits/" and the commit id to the resolved path.
        return WebUrl.create(BitbucketRepo.HOST,
                resolver.resolve("commits/" + commit.getId()));
    }

    @Override
    public String getDisplayName(@NotNull RepositoryKey key) {
        // The same name is returned for every repository key.
        return BitbucketInfo.INFO.getName();
    }

    @Override
    public boolean showsPullRequests(@NotNull RepositoryKey key) {
        // Pull requests are shown exactly when the provider is enabled for the key.
        return isEnabled(key);
    }

    @Override
    @NotNull
    protected ViewController createPullRequestCreator(@NotNull ViewState state, @NotNull Preferences prefs, @NotNull HostingContext context) {
        return new BitbucketViewController(state, prefs, context);
    }

    protected Worker createWorker(@NotNull BitbucketRepositoryItem item, @NotNull RepositoryRef ref) {
        // Each worker gets this provider's shared context, view state and preferences together
        // with the item and ref.
        return new BitbucketWorker(item, ref, this.hostingContext, this.getViewState(), this.preferences);
    }

    @Override
    protected boolean isEditableComment(@NotNull DatedEntry comment) {
        return comment instanceof BitbucketComment;
    }

    @Override
    protected boolean isCommentSupported(@NotNull PullRequestItem item) {
        return item instanceof BitbucketRepositoryItem;
    }

    @Override
    protected boolean isReplyableComment(@NotNull DatedEntry comment) {
        return comment instanceof BitbucketComment;
    }

    @Override
    @NotNull
    protected HostingCommentHandler getCommentHandler() {
        // A new handler is built on every call, bound to this provider.
        return new BitbucketCommentHandler(preferences, this);
    }

    @Override
    protected Worker createEditAction(@NotNull PullRequestItem item, @NotNull RepositoryRef atRef) {
        // Editing reuses the same worker that createWorker builds; the cast assumes a Bitbucket
        // item.
        return createWorker((BitbucketRepositoryItem) item, atRef);
    }

    @Override
    public boolean addCommentToCommit(@NotNull RepositoryKey repositoryKey, @NotNull EntryType commit,
                                      @NotNull HostingConfiguration configuration) {
        // Forwards to addComment, so the result is false when the commit has no item.
        return addComment(repositoryKey, commit, (BitbucketConfiguration) configuration);
    }


    @Override
    protected HostingConfiguration createConfiguration(@NotNull HostedRepository repository, @NotNull RepositoryRef atRef, @NotNull RemoteSettings settings) {
        // Casts the repository to a BitbucketRepo and builds the configuration through the
        // overridable factory method.
        return createBitbucketConfiguration((BitbucketRepo) repository, atRef, settings);
    }

    @Override
    public HostingAction doCreateCommentAction(@NotNull HostingConfiguration configuration, boolean fetchAll, @Nullable Set commits, @NotNull ActionCallback callback, @NotNull HostingViewState commentRenderer, @NotNull Preferences prefs, @NotNull ProgressListener monitor) {
        // Same cast-and-forward pattern as the hooks below, so a non-Bitbucket configuration fails
        // at the cast.
        return createTask((BitbucketConfiguration) configuration, fetchAll, commits, callback, commentRenderer, prefs, monitor);
    }

    @Override
    protected void addPullRequestNodes(@NotNull HostingConfiguration configuration, @NotNull RefreshContext refreshContext, @NotNull TaskMonitor monitor) {
        // The refresh context and monitor are passed through, although populateTree does not read
        // them.
        populateTree((BitbucketConfiguration) configuration, refreshContext, monitor);
    }

    @Override
    protected List buildCommentItems(@NotNull HostingConfiguration configuration, @NotNull Map matchersByBranch, @NotNull Set refs, @NotNull Map previousEntriesByKey, @NotNull BranchState branchState) {
        // The refs set is handed on as the remaining set, which collectNodes changes in place.
        return collectNodes((BitbucketConfiguration) configuration, matchersByBranch, refs, previousEntriesByKey, branchState);
    }
}
