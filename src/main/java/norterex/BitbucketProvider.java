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

/**
 * Hosting provider for Bitbucket; most overrides narrow the generic configuration to
 * BitbucketConfiguration by casting and delegate to a typed helper.
 */
public class BitbucketProvider extends AbstractHostingProvider {

    public static final HostingDefaults DEFAULT_CONFIG =
            new HostingDefaults(Endpoints.apiUrl(), Endpoints.webUrl(), Endpoints.tokenUrl(), null);

    /**
     * Kept in own fields because the dialog, comment handler and worker need them directly.
     */
    private final Preferences context2;
    private final HostingContext settings2;

    public BitbucketProvider(@NotNull Preferences context, @NotNull ConfigurationStore configStore, @NotNull HostingContext settings) {
        super("Bitbucket", RemoteSettings.DEFAULT, BitbucketInfo.INFO, configStore, context, settings, true, "bitbucket");
        this.context2 = context;
        this.settings2 = settings;
    }

    protected BitbucketConfiguration createNode(@NotNull BitbucketRepo repository, @NotNull RepositoryRef ref,
                                       @NotNull RemoteSettings context) {
        return new BitbucketConfiguration(repository, ref, context);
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
    protected BitbucketRepo findPullRequestRef(@NotNull RepositoryRef key) {
        return BitbucketAction.repoFor(key, getPreferences());
    }

    /**
     * Adds one RefNode per matcher, keyed by the matcher's entry type; data and log are not
     * consulted here.
     */
    protected void populateTree(@NotNull BitbucketConfiguration node, @NotNull RefreshContext data, @NotNull TaskMonitor log) {
        Collection<PullRequestMatcher> matchers = node.getMatchers().values();
        for (PullRequestMatcher matcher : matchers) {
            RefNode ref = new RefNode(matcher.getRef(), matcher.getEntryType(), this);
            node.addNode(matcher.getEntryType(), ref);
        }
    }

    @Override
    public void writeRefs(@NotNull RefreshContext data, @NotNull RefWriter writer) {
        // The branch ref is written first, then one entry per node this provider created.
        writer.write(getBranchRef());
        Collection<Node> nodes = this.getCommentMap(data.getKey()).values();
        for (Node node : nodes) {
            // Nodes from other providers share the map, so only RefNodes owned by this instance
            // are written.
            if ((node instanceof RefNode) && (((RefNode) node).getProvider() == this)) {
                RefNode refNode = (RefNode) node;
                GitRef base = refNode.getRef();
                EntryType entryType = refNode.getEntryType();
                writer.write(RefUtils.shortName(base), entryType, getBranchRef(), base);
            }
        }
    }

    /**
     * Wraps every matcher as a remote comment and merges it with local ones; ids collects entries
     * already merged so duplicates are not added twice.
     */
    protected List collectNodes(@NotNull BitbucketConfiguration caches, @NotNull Map states,
                                   @NotNull Set remaining, @NotNull Map fast,
                                   @NotNull BranchState filter) {
        List items = new ArrayList<>();
        Set ids = new HashSet<>();
        for (PullRequestMatcher state : (Collection<PullRequestMatcher>) states.values()) {
            BitbucketRemoteComment rn = new BitbucketRemoteComment(state, state.getEntry(), BitbucketInfo.INFO);
            mergeLocalComment(rn, ids, fast, items);
        }
        // Refs under refs/pulls/ are removed from remaining so the caller does not treat them as
        // unmatched.
        remaining.removeIf((Predicate<GitRef>) ref -> ref.getName().startsWith("refs/pulls/"));
        return items;
    }

    @Override
    public boolean isCommentTargetSupported(@NotNull CommentTarget target) {
        return target instanceof BitbucketTarget;
    }

    public HostingAction createTask(@NotNull BitbucketConfiguration node, boolean preview,
                                       @Nullable Set refs, @NotNull ActionCallback presenter,
                                       @NotNull HostingViewState scale, @NotNull Preferences context,
                                       @NotNull ProgressListener progressListener) {
        return new BitbucketCommentTask(node, preview, refs, presenter, scale, context, progressListener);
    }

    @Override
    protected List buildRemoteEntries(Set set, @NotNull RemoteSettings context) {
        List nodes = new ArrayList<>();
        List<BitbucketRepositoryItem> items = this.collectItems(set);
        for (BitbucketRepositoryItem item : items) {
            BitbucketRepoHandler entry = new BitbucketRepoHandler(item, context);
            nodes.add(entry);
        }
        return nodes;
    }

    @Override
    public final boolean containsRef(@NotNull RepositoryKey key, @NotNull EntryType state) {
        // The lookup may return null when the key has no configuration; that case yields false
        // rather than throwing.
        BitbucketConfiguration node = (BitbucketConfiguration) getConfigurationChecked(key);
        return node != null && HostingConfiguration.findItem(state, node) != null;
    }

    @Override
    @Nullable
    public String buildWebUrl(@NotNull RepositoryKey key, @NotNull Row row) {
        // Returns null unless the key is enabled, the row is a comment row and its target is a
        // Bitbucket target.
        if (!isEnabled(key)) return null;
        if (!(row instanceof CommentRow)) return null;
        CommentRow comment = (CommentRow) row;
        CommentTarget target = comment.getTarget();
        if (!(target instanceof BitbucketTarget)) return null;
        EntryId id = comment.getComment().getEntryId();
        Owner owner = id.getOwner();
        // The link is the target's base URL plus owner name and slug, e.g. owner "team" and slug
        // "repo" give base + "team/repo".
        return target.getBaseUrl().resolve(owner.getName() + "/" + id.getSlug()).asString();
    }

    /**
     * Returns false without opening a dialog when no item matches the entry type; otherwise opens
     * the dialog and returns true.
     */
    public boolean addComment(@NotNull RepositoryKey key, @NotNull EntryType state, @NotNull BitbucketConfiguration node) {
        BitbucketRepositoryItem item = (BitbucketRepositoryItem) HostingConfiguration.findItem(state, node);
        if (item == null) return false;
        ProgressListener listener = settings2.getProgressListener();
        // The repository list is copied into a new ArrayList before it goes to the dialog factory.
        runCommentDialog(() -> DialogFactory.createDialog(new ArrayList<>(BitbucketRepo.of(node.getRepositoryKey())),
                        "Bitbucket", context2.getSettingsRoot().getTheme().getName(), listener),
                null, node.getLocalInfo(item) != null ? item : null, node.getRef(), "Add Comment",
                (target, text, ref, preferences) -> new BitbucketCommentEditor(state, null, text, this, preferences),
                listener);
        return true;
    }

    @Override
    @NotNull
    public WebUrl createRemoteUrl(@NotNull HostingRemote repository, @NotNull EntryType entryId) {
        // Assumes the repository's target is a BitbucketTarget; otherwise the cast throws.
        PathResolver resolver = ((BitbucketTarget) repository.getTarget()).getResolver();
        // Produces a commit link by appending "commits/" and the entry id to the resolved path.
        WebUrl url = WebUrl.create(BitbucketRepo.HOST,
                resolver.resolve("commits/" + entryId.getId()));
        return url;
    }

    @Override
    public String getDisplayName(@NotNull RepositoryKey key) {
        return BitbucketInfo.INFO.getName();
    }

    @Override
    public boolean getBranchEntry(@NotNull RepositoryKey key) {
        return isEnabled(key);
    }

    @Override
    @NotNull
    protected ViewController createViewState(@NotNull ViewState state, @NotNull Preferences context, @NotNull HostingContext settings) {
        return new BitbucketViewController(state, context, settings);
    }

    protected Worker createWorker(@NotNull BitbucketRepositoryItem key, @NotNull RepositoryRef ref) {
        return new BitbucketWorker(key, ref, this.settings2, this.getState(), this.context2);
    }

    @Override
    protected boolean isEditableComment(@NotNull DatedEntry row) {
        return row instanceof BitbucketComment;
    }

    @Override
    protected boolean isCommentSupported(@NotNull PullRequestItem item) {
        return item instanceof BitbucketRepositoryItem;
    }

    @Override
    protected boolean isReplyableComment(@NotNull DatedEntry row) {
        return row instanceof BitbucketComment;
    }

    @Override
    @NotNull
    protected HostingCommentHandler getCommentHandler() {
        // A new handler is built on each call; no instance is cached.
        return new BitbucketCommentHandler(context2, this);
    }

    @Override
    protected Worker createEditAction(@NotNull PullRequestItem target, @NotNull RepositoryRef ref) {
        return createWorker((BitbucketRepositoryItem) target, ref);
    }

    @Override
    public boolean addCommentToCommit(@NotNull RepositoryKey key, @NotNull EntryType state,
                                      @NotNull HostingConfiguration config) {
        return addComment(key, state, (BitbucketConfiguration) config);
    }


    @Override
    protected HostingConfiguration createConfiguration(@NotNull HostedRepository repository, @NotNull RepositoryRef ref, @NotNull RemoteSettings context) {
        return createNode((BitbucketRepo) repository, ref, context);
    }

    @Override
    public HostingAction doCreateCommentAction(@NotNull HostingConfiguration node, boolean fetchAll, @Nullable Set branchFilter, @NotNull ActionCallback presenter, @NotNull HostingViewState writerFactory, @NotNull Preferences context, @NotNull ProgressListener progressListener) {
        return createTask((BitbucketConfiguration) node, fetchAll, branchFilter, presenter, writerFactory, context, progressListener);
    }

    @Override
    protected void addRefreshedComments(@NotNull HostingConfiguration nodes, @NotNull RefreshContext refs, @NotNull TaskMonitor entries) {
        populateTree((BitbucketConfiguration) nodes, refs, entries);
    }

    @Override
    protected List buildCommentItems(@NotNull HostingConfiguration node, @NotNull Map localComments, @NotNull Set remoteRefs, @NotNull Map resolved, @NotNull BranchState filter) {
        return collectNodes((BitbucketConfiguration) node, localComments, remoteRefs, resolved, filter);
    }
}
