/*
 * Connects the branch view, commit details and diff viewer to a code-hosting service by keeping
 * one HostingConfiguration per repository key in the ConfigurationStore. refreshPullRequests
 * builds that configuration and stores it. Most other methods read the stored configuration back
 * to answer requests for comments, pull requests, menus and painting. Many of those reads go
 * through getConfiguration or getConfigurationChecked, so turning off the hosting switch in the
 * preferences makes those callers return empty lists, null or false. Subclasses supply the
 * host-specific parts through the abstract methods: finding the hosted repository, building
 * configurations, entries and actions, and deciding which comments may be edited or replied to.
 */
package norterex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Serves as the comment source for every repository, since asProvider returns this instance. It is
 * also the listener whose onLocalChanged pushes pull request entries into the branch view.
 */
public abstract class AbstractHostingProvider implements RepositoryCommentSource, HostingListener {
    private static final Log LOG = LogFactory.getLogger("norterex.hosting");

    /**
     * Shared by all providers; paintComment uses it to cut comment text down to the pixel width
     * left beside the author and date.
     */
    private static final TextShortener textShortener = TextShortener.INSTANCE;

    /**
     * Category that holds pull request entries in the branch view. getCategoryRefTarget recognises
     * it by identity, decorateItems adds entries to it, and updateBranchEntries replaces its
     * entries.
     */
    private final RemoteCache remoteCache;
    private final ListenerList listeners = new ListenerList();
    private final RemoteSettings settings;
    /**
     * Ref target returned for the remoteCache category and by getBranchRef.
     */
    private final RefTarget pullRequestRef;
    private final ConfigurationStore configStore;
    final Preferences prefs;
    final String providerName;
    final HostingContext context;
    private final HostingRepoInfo hostingConfig;
    /**
     * Lets isCommentingEnabled accept the LEFT diff side; the RIGHT side is accepted whatever this
     * is.
     */
    private final boolean leftCommentsAllowed;
    /**
     * Start of every usage event key. With prefix "hosting", notifyAction("refresh") records
     * "hosting.refresh".
     */
    @NotNull private final String logPrefix;
    /**
     * Passed to every action and comment task this class creates. setCommentRenderer replaces it,
     * and later actions then receive the new value.
     */
    ViewState viewState = ViewState.DEFAULT;

    /**
     * Last unsent comment text: first is the edited comment's id as a Long, or null for a new
     * comment, and second is the text. Being volatile, a pair written on one thread is seen whole
     * by the next reader on another.
     */
    volatile Pair cachedDraft;

    protected AbstractHostingProvider(@NotNull String providerName,
                                      @NotNull RemoteSettings settings,
                                      @NotNull HostingRepoInfo hostingConfig,
                                      @NotNull ConfigurationStore configStore,
                                      @NotNull Preferences prefs,
                                      @NotNull HostingContext context,
                                      boolean leftCommentsAllowed,
                                      @NotNull String logPrefix)
    {
        this.providerName = providerName;
        this.settings = settings;
        // The category order is one past CategoryOrder.LAST, so this category is ordered after the
        // last standard one.
        this.remoteCache = new RemoteCache(hostingConfig.getCategoryName(), CategoryOrder.LAST + 1, null);
        // Both the category and its ref target are named by the hosting config's category name, so
        // the two always agree.
        this.pullRequestRef = RefTarget.create(hostingConfig.getCategoryName(), "pull-requests://", true);
        this.configStore = configStore;
        this.prefs = prefs;
        this.context = context;
        this.hostingConfig = hostingConfig;
        this.leftCommentsAllowed = leftCommentsAllowed;
        this.logPrefix = logPrefix;
    }

    /**
     * Records one usage event named logPrefix, a dot and the action through the context's usage
     * tracker. Many UI entry points call it, some before they run and some through a callback
     * handed to the action.
     */
    private void notifyAction(String action) {
        context.getUsageTracker().track(logPrefix + "." + action);
    }

    /**
     * The same instance answers for every repository; the key is ignored.
     */
    @Override
    @NotNull
    public final RepositoryCommentSource asProvider(@NotNull RepositoryKey repositoryKey) {
        return this;
    }

    /**
     * Reads the store directly, so unlike getConfiguration it ignores the hosting switch. It is
     * true only if a configuration is stored and reports itself available.
     */
    @Override
    public final boolean hasPullRequests(@NotNull RepositoryKey repositoryKey) {
        HostingConfiguration d = configStore.get(repositoryKey, this);
        return d != null && d.isAvailable();
    }

    @Override
    public final boolean refreshCommentsAction(@NotNull CommitComparison comparison, boolean allowActions) {
        // The result builds up through &= from three tests: actions allowed, hosting enabled, and
        // a hosted repository found for the comparison's root. For example, allowActions true,
        // hosting enabled and no hosted repository give false, and nothing is refreshed.
        boolean flag = allowActions;
        flag &= prefs.getHostingSettings().isEnabled();

        RepositoryRef atRef = RepositoryRef.create(comparison.getRepository(), comparison.getRevisions().getRootPath());
        flag &= findHostedRepository(atRef) != null;

        // The configuration is looked up even when flag is already false. A refresh needs both. If
        // flag is true but no configuration is stored, the method still returns true without
        // refreshing.
        HostingConfiguration d = getConfigurationChecked(atRef.getKey());
        if (flag && d != null) {
            d.refreshComments(comparison);
        }
        return flag;
    }

    @Override
    public final boolean refreshPullRequests(@NotNull RefreshContext refreshContext,
                                             @NotNull TaskMonitor monitor,
                                             boolean allowActions,
                                             boolean force)
    {
        RepositoryRef atRef = RepositoryRef.from(refreshContext.getRepositoryState());
        HostedRepository repository = findHostedRepository(atRef);
        // Unlike refreshCommentsAction, the returned flag starts from force, not from
        // allowActions.
        boolean flag = force;
        flag &= prefs.getHostingSettings().isEnabled();
        flag &= repository != null;

        HostingConfiguration oldD;
        HostingConfiguration d;
        // The old configuration is read and the new one is stored under this object's monitor.
        // Synchronized readers such as getConfiguration therefore see either the old or the new
        // configuration, never a half-replaced state.
        synchronized (this) {
            oldD = configStore.get(atRef.getKey(), this);
            d = repository != null ? createConfiguration(repository, atRef, settings) : null;
            // State is carried over from the previous configuration only when actions are not
            // allowed and force, the hosting switch and a found repository all hold; otherwise the
            // new configuration starts fresh.
            if (!allowActions && oldD != null && d != null && flag) {
                d.takeStateFrom(oldD);
            }
            // The new configuration is stored and handed this provider through attach before it is
            // refreshed below.
            if (d != null) {
                notifyAction("refresh");
                configStore.put(atRef.getKey(), this, d);
                d.attach(this);
            }
            else {
                // With no hosted repository, null is stored, so later lookups for this key find
                // nothing and the accessors return empty results.
                configStore.put(atRef.getKey(), this, null);
            }
        }

        // The refresh and node building run after the monitor is released, so synchronized readers
        // are not blocked while the branch refs are processed.
        if (d != null) {
            d.refresh(refreshContext.getRepositoryState().getBranches().getRefs(), monitor);
            addPullRequestNodes(d, refreshContext, monitor);

            // Usage events for pull requests and comments are recorded only when the refreshed
            // sets are non-empty.
            Set pullRequests = d.getPullRequests();
            if (pullRequests != null && pullRequests.size() > 0) {
                notifyAction("refresh.prs");
            }
            Set comments = d.getComments();
            if (comments != null && comments.size() > 0) {
                notifyAction("refresh.comments");
            }
        }
        return flag;
    }

    @Override
    @NotNull
    public final List getPullRequestItems(@NotNull RepositoryKey repositoryKey,
                                          @NotNull Set refs,
                                          @NotNull BranchState branchState,
                                          @NotNull Set previousEntries)
    {
        // Only the lookup is synchronized; the configuration is then used outside the lock.
        HostingConfiguration d;
        synchronized (this) {
            d = configStore.get(repositoryKey, this);
        }
        if (d == null) {
            return Collections.emptyList();
        }

        // isEnabled repeats the lookup through getConfiguration and also honours the hosting
        // switch, so a stored configuration with hosting turned off still yields an empty list.
        if (!isEnabled(repositoryKey)) {
            return Collections.emptyList();
        }

        // Previous entries are indexed by key so the subclass can hand back existing entry
        // objects, see mergeLocalComment. If two entries share a key, the one iterated last wins.
        Map previousEntriesByKey = new HashMap();
        for (BranchEntry entry : (Set<BranchEntry>) previousEntries) {
            previousEntriesByKey.put(entry.getKey(), entry);
        }

        return buildCommentItems(d, d.getPullRequestsByBranch(), refs, previousEntriesByKey, branchState);
    }

    @Override
    public final void onLocalChanged(@NotNull BranchesSnapshot localChanges) {
        // Must be called on the UI thread, since it rewrites entries that the branch view shows.
        Threads.assertUiThread();
        RepositoryKey repository = localChanges.getRepositoryKey();

        HostingConfiguration d;
        synchronized (this) {
            d = configStore.get(repository, this);
        }
        // A null configuration is passed on as well; updateBranchEntries then resets every
        // branch's pull request list and empties the category.
        updateBranchEntries(localChanges, d);
    }

    @Override
    @Nullable
    public final RefTarget getCategoryRefTarget(@NotNull RepositoryKey repositoryKey, @NotNull BranchCategory category) {
        // Compared by identity: only the remoteCache category created in the constructor maps to
        // the pull request ref target.
        if (category == remoteCache) {
            return pullRequestRef;
        }
        return null;
    }

    @Override
    @Nullable
    public final LinkedItem getLinkedPullRequest(@NotNull RepositoryKey repositoryKey, @NotNull BranchEntry e) {
        // Only LocalComment entries have a linked pull request, built from the id of their branch.
        if (e instanceof LocalComment) {
            return PullRequestLinks.forRef(((LocalComment) e).getBranch().getId());
        }
        return null;
    }

    @Override
    public final void decorateItems(@NotNull RepositoryKey repositoryKey,
                                    @NotNull List items,
                                    @NotNull BranchCategoryCollector categories)
    {
        // Returns early for a disabled provider. The category is added only if the stored
        // configuration has at least one pull request.
        if (! isEnabled(repositoryKey)) {
            return;
        }

        synchronized (this) {
            HostingConfiguration d = configStore.get(repositoryKey, this);
            if (d == null) {
                return;
            }
            Set pullRequests = d.getPullRequests();
            if (pullRequests != null && !pullRequests.isEmpty()) {
                categories.addCategory(remoteCache);
            }
        }

        // This loop runs after the lock is released and adds each LocalComment item to the
        // category. It does not check whether the category was added above.
        for (Object o : items) {
            if (! (o instanceof LocalComment)) {
                continue;
            }
            LocalComment comment = (LocalComment) o;
            categories.addEntry(remoteCache, comment);
        }
    }

    /**
     * getCommitUrl calls this for each remote and keeps the last URL it is allowed to, see there.
     */
    @NotNull
    protected abstract WebUrl createRemoteUrl(@NotNull HostingRemote remote, @NotNull EntryType commit);

    protected abstract boolean isCommentTargetSupported(@NotNull CommentTarget target);

    /**
     * A null result means the repository is not on this host. refreshPullRequests then stores no
     * configuration, and refreshCommentsAction returns false.
     */
    @Nullable
    protected abstract HostedRepository findHostedRepository(@NotNull RepositoryRef atRef);

    @Override
    public final boolean isAvailable(@NotNull RepositoryKey repositoryKey, @NotNull String service) {
        // The answer is false for every key and service.
        return false;
    }

    @Override
    public final void addListener(@NotNull ProviderListener l) {
        listeners.add(l);
    }

    @Override
    public final void removeListener(@NotNull ProviderListener l) {
        listeners.remove(l);
    }

    @Override
    @NotNull
    public final synchronized List getComments(@NotNull RepositoryKey key) {
        HostingConfiguration d = getConfigurationChecked(key);
        if (d == null) {
            return Collections.emptyList();
        }
        Map commentsByCommit;
        CommentCache cache;
        // Both references are taken while holding the configuration's lock so they come from the
        // same state. The iteration below runs after the lock is released.
        synchronized (d) {
            commentsByCommit = d.getCommentsByCommit();
            cache = d.getCommentCache();
        }
        List result = new ArrayList();

        // Commit comments are kept per revision; their lists are appended in the map's iteration
        // order.
        if (commentsByCommit != null) {
            for (Object revision : commentsByCommit.keySet()) {
                result.addAll((List) commentsByCommit.get(revision));
            }
        }
        // Review comments are gathered per commit and path, taking both diff sides.
        if (cache != null) {
            for (Object revision : cache.getCommits()) {
                for (Object path : cache.getPaths((EntryType) revision)) {
                    result.addAll(cache.getComments((EntryType) revision, (FilePath) path, DiffSide.BOTH));
                }
            }
        }

        return result;
    }


    @Override
    @NotNull
    public final synchronized List getCommentsForRevision(@NotNull RepositoryKey repositoryKey, @NotNull EntryType entryType) {
        // The commit's own comments come first, then one CommentGroup holding all its review
        // comments. For example, 2 commit comments and 3 review comments give a list of 3
        // elements: the 2 comments and 1 group.
        List comments = new ArrayList(getCommentsOf(repositoryKey, entryType));

        List rootReviewComments = getReviewComments(repositoryKey, entryType);
        if (rootReviewComments.size() > 0) {
            comments.add(new CommentGroup(rootReviewComments));
        }

        return comments;
    }

    @Override
    @NotNull
    public final List createCommentActions(@NotNull RepositoryKey repositoryKey, @NotNull SelectionContext ctx) {
        // Offers one action only when hosting is on, a commit is selected and canAddComment finds
        // that commit in a pull request; otherwise the list is empty.
        HostingConfiguration d = getConfigurationChecked(repositoryKey);
        EntryType entryType = ctx.getCommit();
        if (d == null || entryType == null) {
            return Collections.emptyList();
        }
        if (!canAddComment(repositoryKey, entryType)) {
            return Collections.emptyList();
        }
        return Collections.singletonList(new AddCommitCommentAction(this, Localization.translate("Add " + providerName + " Comment"), d, entryType));
    }

    /**
     * Gathers a commit's review comments across all its cached paths, taking both diff sides. It
     * returns an empty list when there is no configuration or comment cache.
     */
    @NotNull
    public final synchronized List getReviewComments(@NotNull RepositoryKey repositoryKey, @NotNull EntryType entryType) {
        HostingConfiguration d = getConfigurationChecked(repositoryKey);
        if (d == null) {
            return Collections.emptyList();
        }
        CommentCache cache = d.getCommentCache();
        if (cache == null) {
            return Collections.emptyList();
        }

        List result = new ArrayList();
        for (Object path : cache.getPaths(entryType)) {
            result.addAll(cache.getComments(entryType, (FilePath) path, DiffSide.BOTH));
        }
        return result;
    }

    @Override
    @NotNull
    public final synchronized List getCommentsForDiff(@NotNull DiffContext ctx,
                                                      @NotNull DiffSide side)
    {
        HostingConfiguration d = getConfigurationChecked(ctx.getRepositoryKey());
        if (d == null) {
            return Collections.emptyList();
        }
        CommentCache cache = d.getCommentCache();
        if (cache == null) {
            return Collections.emptyList();
        }
        DiffDescriptor desc = ctx.getDescriptor();
        if (desc == null) {
            return Collections.emptyList();
        }
        return cache.getComments(desc.getCommit(), ctx.getPath(), side);
    }

    @Override
    public final boolean addCommentMenuActions(@NotNull RepositoryRef atRef, @NotNull CommentRow row, @NotNull ActionList actions) {
        if (!isEnabled(atRef.getKey())) {
            return false;
        }
        // Actions are offered only for editable comment rows whose entry the subclass accepts.
        // Edit is always added but disabled when the row is not editable. Reply needs a replyable
        // entry. Delete is always added. True tells the caller actions were added.
        if (row instanceof EditableComment && isEditableComment(row.getEntry())) {
            EditableComment comment = (EditableComment) row;
            MenuAction editAction = new EditCommentAction(this, Localization.translate("Edit Comment"), comment, atRef);
            editAction.setEnabled(comment.isEditable());
            actions.add(editAction);
            DatedEntry entry = comment.getEntry();
            if (isReplyableComment(entry)) {
                actions.add(new ReplyCommentAction(this, Localization.translate("Reply Comment"), entry, atRef));
            }
            actions.add(new DeleteCommentAction(this, Localization.translate("Delete Comment"), comment, atRef));
            return true;
        }
        return false;
    }

    @Override
    public final boolean paintComment(@NotNull RepositoryKey repositoryKey, int left, int top, int width, CommentRow row,
                                      GC gc, ColorProvider colors) {
        if (!isEnabled(repositoryKey)) {
            return false;
        }
        if (!(row instanceof EditableComment)) {
            return false;
        }
        EditableComment comment = (EditableComment) row;
        DatedEntry entry = comment.getEntry();
        Color color = colors.getColor("comment.textForeground");
        // Line breaks are normalised and then turned into spaces, so a comment of several lines is
        // painted on a single row.
        String text = TextUtil.normalizeLineSeparators(entry.getText()).replace("\n", " ");
        String info = entry.getAuthor().getName() + " at " + prefs.getDateSettings().getDateFormat().format(entry.getDate());
        int infoWidth = gc.textExtent(info).x;
        // The text gets the row width minus the info width minus a 20-pixel gap. For example,
        // width 400 and info 120 pixels wide leave 260 pixels for the shortened text.
        String shortenedText = textShortener.shorten(text, width - infoWidth - 20, gc);
        gc.setForeground(Check.notNull(color));
        // The text is indented by reply depth and the info is right-aligned. A reply to a
        // top-level comment starts 20 pixels in.
        gc.drawString(shortenedText, left + countDepth(comment), top, true);
        gc.drawString(info, left + width - infoWidth, top, true);
        return true;
    }

    @Override
    public final boolean editCommentRow(@NotNull RepositoryRef atRef, @NotNull CommentRow row) {
        if (!isEnabled(atRef.getKey())) {
            return false;
        }
        // Opens the edit dialog only for editable comments, see tryEditComment; false tells the
        // caller nothing happened.
        return tryEditComment(atRef.getKey(), row);
    }

    @Override
    public final boolean addPreviewCreateAction(@NotNull RepositoryRef atRef, @NotNull Object diffContext, int firstLine,
                                                int lastLine, @NotNull ActionList actions, boolean inline) {
        LOG.debug("Check addPreviewCreateAction for " + providerName);
        HostingConfiguration d = getConfigurationChecked(atRef.getKey());
        if (d == null) {
            LOG.debug("  disabled (no configuration found)");
            return false;
        }
        LOG.debug("  enabled");
        // The untyped diff context is cast to DiffContext; any other type fails here with a
        // ClassCastException.
        DiffContext ctx = (DiffContext) diffContext;
        ProgressListener monitor = context.getProgressListener();
        DiffDescriptor desc = ctx.getDescriptor();
        if (desc == null) {
            return false;
        }
        EntryType entryType = desc.getCommit();
        FilePath path = ctx.getPath();
        // A comment can only be added when the diff's commit belongs to a known pull request; that
        // pull request is handed to the action.
        PullRequestItem item = HostingConfiguration.findPullRequestForCommit(entryType, d);
        if (item == null) {
            return false;
        }
        actions.add(new AddPreviewCommentAction(this, Localization.translate("Add " + providerName + " Comment"), d, monitor,
                item, atRef, entryType, path, firstLine, inline, lastLine));
        return true;
    }

    @Override
    public final boolean isCommentingEnabled(@NotNull RepositoryKey repositoryKey, @NotNull DiffSide side) {
        HostingConfiguration d = getConfigurationChecked(repositoryKey);
        if (d == null) {
            LOG.debug("  disabled (no configuration found)");
            return false;
        }
        if (!d.isCommentsEnabled()) {
            LOG.debug("  state present, but comments are not enabled: is the pullRequestCommentPageLimit set to 0?");
            return false;
        }
        // Only LEFT or RIGHT is accepted; any other side fails this check.
        Check.isTrue(side == DiffSide.LEFT || side == DiffSide.RIGHT);
        // && binds tighter than ||, so this means RIGHT, or LEFT when leftCommentsAllowed is set.
        // With leftCommentsAllowed false, LEFT gives false.
        return isEnabled(repositoryKey) && (side == DiffSide.RIGHT || leftCommentsAllowed && side == DiffSide.LEFT);
    }

    @Override
    public final synchronized void collectCommentActions(@NotNull RepositoryKey repositoryKey,
                                                         @NotNull EntryType entryType,
                                                         @NotNull GraphEvent collector)
    {
        // Only commit-level comments are searched, not review comments.
        List comments = getCommentsOf(repositoryKey, entryType);
        if (comments.isEmpty()) {
            return;
        }

        for (Object comment : comments) {
            CommentItem item = (CommentItem) comment;
            collector.setLevel(2);
            // CommentMatcher tests each comment against the collector, using the date format and
            // the match colours. The collector's level is set to 2 before the test and to 1 before
            // a matching item is added.
            if (CommentMatcher.matches(item, collector, prefs.getDateSettings().getDateFormat(),
                    CommentStyles.MATCH_FOREGROUND, CommentStyles.MATCH_BACKGROUND)) {
                collector.setLevel(1);
                item.addTo(collector);
            }
        }
    }

    @Override
    public final boolean canDeleteComment(@NotNull RepositoryKey repositoryKey, @NotNull CommentNode comment) {
        if (! isEnabled(repositoryKey)) {
            return false;
        }
        // Needs both the subclass's approval of the entry and the comment's own editable flag.
        return isEditableComment(comment.getEntry()) && comment.isEditable();
    }

    @Override
    public final boolean canEditComment(@NotNull RepositoryKey repositoryKey, @NotNull CommentNode comment) {
        if (isEnabled(repositoryKey) && comment instanceof CommentBase) {
            DatedEntry source = ((CommentBase) comment).getEntry();
            // The test used here is isReplyableComment, not isEditableComment.
            if (isReplyableComment(source)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final boolean deleteComment(@NotNull RepositoryKey repositoryKey, @NotNull CommentNode comment) {
        if (isEnabled(repositoryKey) && comment instanceof CommentBase) {
            HostingConfiguration d = getConfigurationChecked(repositoryKey);
            if (d == null) {
                return false;
            }
            // Returns true as soon as the deletion is handed to deleteLocalComments, which runs it
            // as a command.
            deleteLocalComments(repositoryKey, Collections.singletonList(comment));
            return true;
        }
        return false;
    }

    @Nullable
    public static PullRequestItem findPullRequestById(@NotNull HostingConfiguration d,
                                                  @NotNull String source)
    {
        Set set = d.getPullRequests();
        if (set == null) {
            return null;
        }
        // All matching pull requests are collected first so the check below can insist that at
        // most one matches the id. It returns null when there are no pull requests or no match.
        Set matches = new HashSet();
        for (Object o : set) {
            PullRequestItem item = (PullRequestItem) o;
            if (PullRequestMatcher.matchesId(item.getInfo().getId(), source)) {
                matches.add(item);
            }
        }
        if (matches.size() > 0) {
            Check.isTrue(matches.size() == 1);
            return (PullRequestItem) matches.iterator().next();
        }
        return null;
    }

    @Nullable
    public static BranchBrowserEntry findBranchBrowserEntry(@NotNull RemoteBranch remote,
                                                            @NotNull Map entriesByRef,
                                                            @NotNull RemoteConfig remoteConfig)
    {
        // The remote branch must map to a ref name under the remote config; otherwise a warning is
        // logged and null returned.
        RefName remoteRef = RemoteBranch.toRefName(remote, remoteConfig);
        if (remoteRef == null) {
            LOG.warn("No remote entry found for " + remote);
            return null;
        }
        // A local branch that is the only one tracking the remote ref is preferred. Otherwise the
        // entry of the remote ref itself is used.
        BranchBrowserEntry result = findBranchEntry(remoteRef, entriesByRef, remoteConfig);
        if (result != null) {
            return result;
        }

        result = (BranchBrowserEntry) entriesByRef.get(remoteRef);
        if (result != null) {
            return result;
        }
        LOG.warn("No branch-browser entry found for " + remote);
        return null;
    }

    @Override
    public final boolean deleteComments(@NotNull RepositoryKey repositoryKey, @NotNull List comments) {
        if (! isEnabled(repositoryKey)) {
            return false;
        }

        // Only CommentBase items can be deleted; other items are skipped silently.
        List deletable = new ArrayList();
        for (Object comment : comments) {
            if (comment instanceof CommentBase) {
                deletable.add(comment);
            }
        }
        // With nothing deletable the call still counts as handled and returns true.
        if (deletable.isEmpty()) {
            return true;
        }

        deleteLocalComments(repositoryKey, deletable);
        return true;
    }

    @Override
    public final boolean addCommentToRevision(@NotNull RepositoryKey repositoryKey, @NotNull EntryType entryType) {
        HostingConfiguration d = getConfigurationChecked(repositoryKey);
        if (d == null) {
            return false;
        }
        // The usage event is recorded before the subclass adds the comment, whether or not that
        // succeeds.
        notifyAction("comment.create.commit");
        return addCommentToCommit(repositoryKey, entryType, d);
    }

    /**
     * Receives pull requests grouped by branch from the configuration, plus the previous entries
     * indexed by key for reuse.
     */
    protected abstract List buildCommentItems(@NotNull HostingConfiguration configuration,
                                              @NotNull Map matchersByBranch,
                                              @NotNull Set refs,
                                              @NotNull Map previousEntriesByKey,
                                              @NotNull BranchState branchState);

    /**
     * collectPullRequestEntries casts the elements returned for incoming pull requests to
     * PullRequestNode.
     */
    protected abstract List buildRemoteEntries(Set pullRequests,
                                               @NotNull RemoteSettings settings);

    /**
     * Called by refreshPullRequests after the configuration has been refreshed, outside the
     * provider's lock.
     */
    protected abstract void addPullRequestNodes(@NotNull HostingConfiguration configuration,
                                                 @NotNull RefreshContext refreshContext,
                                                 @NotNull TaskMonitor monitor);

    protected abstract HostingAction doCreateCommentAction(@NotNull HostingConfiguration configuration, boolean fetchAll,
                                                           @Nullable Set commits,
                                                           @NotNull ActionCallback callback,
                                                           @NotNull HostingViewState commentRenderer,
                                                           @NotNull Preferences prefs,
                                                           @NotNull ProgressListener monitor);

    /**
     * Listeners are told of a change only if the updated configuration is still the one stored for
     * its key. A configuration already replaced by a later refresh is ignored. The event is fired
     * after the monitor is released.
     */
    void refreshStateOf(HostingConfiguration updated) {
        synchronized (this) {
            if (configStore.get(updated.getRepositoryRef().getKey(), this) != updated) {
                return;
            }
        }

        listeners.fireChanged(this);
    }

    public final void setCommentRenderer(@NotNull HostingViewState renderer) {
        this.viewState = renderer;
    }

    /**
     * True only when hosting is switched on and a configuration is stored for the key.
     */
    protected final boolean isEnabled(@NotNull RepositoryKey key) {
        return getConfiguration(key) != null;
    }

    @Nullable
    protected final HostingConfiguration getConfigurationChecked(RepositoryKey key) {
        // Gives the same result as getConfiguration but logs a debug line when hosting is switched
        // off.
        if (!prefs.getHostingSettings().isEnabled()) {
            LOG.debug("Hosting provider integration disabled in Preferences");
            return null;
        }
        return getConfiguration(key);
    }

    /**
     * Called while holding this object's monitor in refreshPullRequests; null means no
     * configuration is created.
     */
    protected abstract HostingConfiguration createConfiguration(@NotNull HostedRepository repository,
                                                                @NotNull RepositoryRef atRef,
                                                                @NotNull RemoteSettings settings);

    protected abstract boolean isEditableComment(@NotNull DatedEntry comment);

    protected abstract boolean isReplyableComment(@NotNull DatedEntry comment);

    protected abstract boolean isCommentSupported(@NotNull PullRequestItem item);

    protected final void mergeLocalComment(@NotNull LocalComment local,
                                           @NotNull Set reusedEntries,
                                           @NotNull Map previousEntriesByKey,
                                           @NotNull List result)
    {
        // An older entry is reused only if it has the same key and branch, and only once. For
        // example, two new locals with key k and a matching old entry: the first gets the old
        // object, the second sees reusedEntries already holding it and is added itself.
        BranchEntry lastEntry = (BranchEntry) previousEntriesByKey.get(local.getKey());
        if (lastEntry instanceof LocalComment && Objects.equals(((LocalComment) lastEntry).getBranch(), local.getBranch())) {
            if (!reusedEntries.add(lastEntry)) {
                result.add(local);
            } else {
                result.add(lastEntry);
            }
        } else {
            result.add(local);
        }
    }

    protected ViewState getViewState() {
        return viewState;
    }

    @NotNull
    protected final Preferences getPreferences() {
        return this.prefs;
    }

    @NotNull
    protected abstract PullRequestCreator createPullRequestCreator(@NotNull ViewState state, @NotNull Preferences prefs,
                                                          @NotNull HostingContext context);

    protected RefTarget getBranchRef() {
        return pullRequestRef;
    }

    // indentation in pixels, 20 per reply level
    private static int countDepth(CommentBase comment) {
        // Walks up the parent chain; a top-level comment gives 0 and a reply to a reply gives 40.
        CommentBase parent = comment.getParent();
        if (parent == null) {
            return 0;
        }
        return 20 + countDepth(parent);
    }

    @Override
    public final boolean isPullRequestBranch(@NotNull RepositoryKey repositoryKey, @NotNull RefName rn, @Nullable RefName upstream) {
        HostingConfiguration d = getConfigurationChecked(repositoryKey);
        // A branch without an upstream, or whose upstream is not a branch, is never a pull request
        // branch.
        if (d == null || upstream == null) {
            return false;
        }
        BranchName upstreamAsBranch = upstream.toBranch();
        if (upstreamAsBranch == null) {
            return false;
        }

        // True when the upstream branch maps to one of the hosted repository's remotes.
        return HostedRepository.findRemote(d.getRepository(), upstreamAsBranch) != null;
    }

    @Override
    public final boolean createPullRequest(@NotNull RepositoryRef atRef, @NotNull RefName rn, @Nullable RefName upstream) {
        if (!isEnabled(atRef.getKey())) {
            return false;
        }
        notifyAction("pr.create");
        // The upstream must be non-null here; Check.notNull fails otherwise. A new creator is
        // built for each call with the current view state.
        return createPullRequestCreator(viewState, prefs, context).createPullRequest(atRef, rn, Check.notNull(upstream));
    }

    @Nullable
    public final HostingAction createCommentAction(@NotNull RepositoryRef atRef,
                                                   boolean fetchAll,
                                                   @Nullable Set commits,
                                                   @NotNull ActionCallback callback,
                                                   @NotNull HostingViewState commentRenderer,
                                                   @NotNull Preferences prefs,
                                                   @NotNull ProgressListener monitor) {
        // Reads the store directly, so unlike getConfiguration this ignores the hosting switch.
        HostingConfiguration d;
        synchronized (this) {
            d = configStore.get(atRef.getKey(), this);
        }
        if (d == null) {
            return null;
        }
        return doCreateCommentAction(d, fetchAll, commits, callback, commentRenderer, prefs, monitor);
    }

    @Nullable
    protected abstract MenuAction createEditAction(@NotNull PullRequestItem item, @NotNull RepositoryRef atRef);

    @Override
    @Nullable
    public final List createPullRequestActions(@NotNull RepositoryRef atRef, @NotNull SelectionContext ctx) {
        // Null means hosting is off or no configuration is stored. An empty list means the
        // selection is not a pull request of this provider.
        HostingConfiguration d = getConfigurationChecked(atRef.getKey());
        if (d == null) {
            return null;
        }

        List result = new ArrayList();

        SelectionSource ctxSource = ctx.getSource();
        if (ctxSource instanceof PullRequestSource) {
            PullRequestSource source = (PullRequestSource) ctxSource;
            // Selections made by another provider are left to that provider.
            if (source.getProvider() != this) {
                return result;
            }

            RefName remoteRef = source.getRefName();
            // Looks up the pull request whose ref name equals the selected ref.
            PullRequestItem item = findPullRequest(atRef.getKey(), this, remoteRef);
            if (item == null) {
                return result;
            }

            // The subclass may give no edit action; reject is offered in every case that reaches
            // here.
            MenuAction editAction = createEditAction(item, atRef);
            if (editAction != null) {
                result.add(editAction);
            }

            result.add(new RejectPullRequestAction(item, atRef, context, viewState,
                    prefs, getCommentHandler(),
                    hostingConfig, () -> notifyAction("pr.reject")));
        }

        return result;
    }

    protected abstract boolean addCommentToCommit(@NotNull RepositoryKey repositoryKey, @NotNull EntryType commit,
                                                  @NotNull HostingConfiguration configuration);

    @Override
    public final void addPullRequestMenuItems(@NotNull RepositoryRef atRef, @NotNull List selection, @NotNull MenuBuilder menu,
                                              @NotNull MenuContext menuContext) {
        if (!isEnabled(atRef.getKey())) {
            return;
        }

        // Menu items are added only for a single selected item.
        if (selection.size() != 1) {
            return;
        }

        // The selected element must be a BranchTreeItem; anything else fails with a
        // ClassCastException.
        BranchTreeItem item = (BranchTreeItem) selection.get(0);
        if (item instanceof PullRequestNode) {
            PullRequestItem pullRequest = ((PullRequestNodeBase) item).getPullRequest();
            if (!isCommentSupported(pullRequest)) {
                return;
            }
            // Fetch is offered only for incoming pull requests that can be fetched. Reject is
            // offered only while the pull request is open.
            if (pullRequest.getStatus().isIncoming() && PullRequestFetch.canFetch(pullRequest)) {
                menu.add(
                        new FetchPullRequestAction(pullRequest, atRef, context, viewState,
                                hostingConfig, () -> notifyAction("pr.fetch")));
            }

            addOpenInWebItem(menu, pullRequest);

            if (pullRequest.getStatus().isOpen()) {
                menu.addSeparator();
                menu.add(new RejectPullRequestAction(pullRequest, atRef, context, viewState,
                        prefs, getCommentHandler(),
                        hostingConfig, () -> notifyAction("pr.reject")));
            }
        }
        else if (item instanceof LocalComment) {
            LocalComment localComment = (LocalComment) item;
            // A local comment offers pull request actions only when updateBranchEntries linked it
            // to a pull request node.
            PullRequestNodeBase pullRequestNode = localComment.getPullRequestNode();
            if (pullRequestNode instanceof PullRequestNode) {
                PullRequestItem pullItem = pullRequestNode.getPullRequest();
                // Fetch here also needs the local comment to have an upstream.
                if (localComment.getUpstream() != null && PullRequestFetch.canFetch(pullItem)) {
                    menu.add(new FetchPullRequestAction(pullItem, atRef, context, viewState,
                            hostingConfig, () -> notifyAction("pr.fetch")));
                }

                addOpenInWebItem(menu, pullItem);
                menu.addSeparator();

                // Edit and reject need a supported, incoming pull request. Drop local branch below
                // is offered for every local comment.
                if (isCommentSupported(pullItem) && pullItem.getStatus().isIncoming()) {
                    MenuAction editAction = createEditAction(pullItem, atRef);
                    if (editAction != null) {
                        menu.add(editAction);
                        menu.addSeparator();
                    }
                    menu.add(new RejectPullRequestAction(pullItem, atRef, context, viewState,
                            prefs, getCommentHandler(),
                            hostingConfig, () -> notifyAction("pr.reject")));
                }
            }
            menu.add(new DropLocalBranchAction(localComment, atRef, context,
                    hostingConfig, () -> notifyAction("pr.dropLocal")));
        }
    }

    private void addOpenInWebItem(@NotNull MenuBuilder menu, PullRequestItem pullRequest) {
        // No browser item is added when the pull request has no URL.
        String url = pullRequest.getInfo().getUrl();
        if (url != null) {
            menu.add(new OpenInBrowserAction(url,
                    () -> notifyAction("pr.openInWeb")));
        }
    }

    protected final void runCommentDialog(@NotNull Supplier supplier,
                                          @Nullable DatedEntry edited,
                                          @Nullable PullRequestItem pullRequest,
                                          @NotNull RepositoryRef ref,
                                          @NotNull String title,
                                          @NotNull CommentSubmitHandler handler,
                                          @NotNull ProgressListener monitor) {

        // Checks for a pull request run only when one is passed. startEditComment passes none, so
        // edits of existing comments skip them.
        if (pullRequest != null) {
            HostingConfiguration d = getConfiguration(ref.getKey());
            if (d == null) {
                LOG.warn("Invalid state");
                return;
            }

            PullRequestInfo info = pullRequest.getInfo();
            PullRequestMatcher matcher = d.getLocalInfo(pullRequest);
            if (matcher == null) {
                LOG.warn("No local info found for pull request " + pullRequest.getInfo().getId());
                return;
            }
            // A conflicting or locally outdated pull request shows a warning and opens no dialog.
            // Any other state must be null, which Check.isTrue enforces.
            PullRequestLocalState localState = PullRequestMatcher.getState(info, matcher);
            if (localState == PullRequestLocalState.conflicting) {
                Dialogs.showWarning("sgPullRequestConflicting", "Conflicting " + hostingConfig.getDisplayName(),
                        "The " + hostingConfig.getDisplayName() + " is conflicting.",
                        "The " + hostingConfig.getDisplayName() + " has to be fixed to become mergable.",
                        false, monitor);
                return;
            }
            if (localState == PullRequestLocalState.outdated) {
                Dialogs.showWarning("sgPullRequestLocallyOutdated", "Outdated " + hostingConfig.getDisplayName(),
                        "The " + hostingConfig.getDisplayName() + " is locally outdated.",
                        "You should re-fetch the " + hostingConfig.getLowerCaseName() + " before, otherwise editing comments will most likely fail.",
                        false, monitor);
                return;
            }
            Check.isTrue(localState == null);
        }

        // The supplier is called only after the checks pass, so no dialog is built for a refused
        // pull request.
        CommentDialog dialog = (CommentDialog) supplier.get();

        // The draft key is the edited comment's id, or null for a new comment.
        Long editID = edited != null ? Long.valueOf(edited.getId()) : null;
        Long cachedEdit = cachedDraft != null ? (Long) cachedDraft.first : null;
        // A cached draft is reused only when its key matches. For example, a draft (null, "draft")
        // is offered for a new comment. Editing comment 42 with a draft (7, "x") shows comment
        // 42's own text instead.
        String createMessage = cachedDraft != null && Objects.equals(editID, cachedEdit)
                ? (String) cachedDraft.second
                : edited != null ? edited.getText() : null;
        dialog.setText(createMessage);
        // The handler gets the starting text so it can compare it with what the user submits.
        dialog.setHandler(new CommentDialogHandler(this, edited, dialog, ref, handler, title, createMessage));
    }

    @Override
    @Nullable
    public final String getCommitUrl(@NotNull RepositoryKey repositoryKey, @NotNull EntryType entryType) {
        HostingConfiguration d = getConfigurationChecked(repositoryKey);
        if (d == null) {
            return null;
        }
        WebUrl result = null;
        // after the first remote, only preferred remotes replace the result
        for (Object remote : d.getRepository().getRemotes()) {
            // For remotes A (not preferred), B (preferred) and C (preferred), the result is C's
            // URL. With no preferred remotes, A's URL is kept. With no remotes, the result is
            // null.
            if (result != null && ! ((HostingRemote) remote).getConfig().isPreferred()) {
                continue;
            }
            result = createRemoteUrl((HostingRemote) remote, entryType);
        }

        return result != null ? result.toString() : null;
    }

    /**
     * The pull requests, sorted (see sortPullRequests).
     */
    protected final List collectItems(@NotNull Set pullRequests) {
        return sortPullRequests(pullRequests);
    }

    protected final List sortPullRequests(Collection entries) {
        // The number comparison is negated, so pull request numbers are ordered the reverse of
        // IntCompare's order. Equal numbers are ordered by owner name.
        return ListSorter.sort(entries, (Comparator<PullRequestItem>) (l, r) -> {
            EntryId leftId = l.getInfo().getId();
            EntryId rightId = r.getInfo().getId();

            int cmp = -IntCompare.compare(leftId.getNumber(), rightId.getNumber());
            if (cmp != 0) return cmp;

            return IntCompare.compareComparables(leftId.getOwner().getName(), rightId.getOwner().getName());
        });
    }

    private void collectPullRequestEntries(@Nullable BranchesSnapshot localChanges,
                                           @Nullable Set pullRequests,
                                           @Nullable RemoteConfig remoteConfig,
                                           @NotNull List localEntries,
                                           @NotNull List remoteEntries,
                                           Map entriesByBranch) {
        // Each local branch entry is indexed by ref name and its pull request list reset to empty
        // first. Without pull requests or remote config, nothing more is done.
        Map entriesByRef = new HashMap();
        for (BranchBrowserEntry entry : (List<BranchBrowserEntry>) (localChanges != null
                ? localChanges.getBranchEntries() : Collections.emptyList())) {
            entriesByRef.put(entry.getRefName(), entry);
            entry.setPullRequests(Collections.emptyList());
        }
        if (pullRequests != null && remoteConfig != null) {
            ParentEdgeMap pullRequestsByBranch = ParentEdgeMap.create();
            Set listedPullRequests = new HashSet();
            for (PullRequestItem item : (Set<PullRequestItem>) pullRequests) {
                PullRequestInfo info = item.getInfo();
                PullRequestStatus status = item.getStatus();
                // Incoming pull requests are listed in the pull request category. Open ones are
                // attached to the branch entry matching their source branch.
                if (status.isIncoming()) {
                    listedPullRequests.add(item);
                }
                if (status.isOpen()) {
                    BranchBrowserEntry entry = findBranchBrowserEntry(info.getSourceBranch(), entriesByRef, remoteConfig);
                    if (entry != null) {
                        pullRequestsByBranch.put(entry, item);
                    }
                }
            }
            // Entries the subclass builds for a branch are appended to any list already collected
            // for that branch.
            for (BranchBrowserEntry entry : (Set<BranchBrowserEntry>) pullRequestsByBranch.keySet()) {
                List merged = new ArrayList();
                List existing = (List) entriesByBranch.get(entry);
                if (existing != null) {
                    merged.addAll(existing);
                }
                merged.addAll(buildRemoteEntries(pullRequestsByBranch.get(entry), settings));
                entriesByBranch.put(entry, merged);
            }
            // Every local comment loses its old pull request link first. Only those whose branch
            // id gives a key can be relinked below.
            Map localByKey = new HashMap();
            for (BranchEntry entry : (List<BranchEntry>) localEntries) {
                if (entry instanceof LocalComment) {
                    LocalComment local = (LocalComment) entry;
                    local.setPullRequestNode(null);
                    String key = PullRequestMatcher.toKey(local.getBranch().getId());
                    if (key != null) {
                        localByKey.put(key, local);
                    }
                }
            }
            // Incoming pull requests that have a local comment are linked to it and not listed
            // separately. For example, incoming #3 and #4 with a local comment for #3 link #3's
            // node to it and add only #4's node to the category.
            for (PullRequestNode node : (List<PullRequestNode>) buildRemoteEntries(listedPullRequests, settings)) {
                LocalComment local = (LocalComment) localByKey.get(PullRequestMatcher.toKey(node.getPullRequest().getInfo().getId()));
                if (local != null) {
                    local.setPullRequestNode(node);
                    continue;
                }
                remoteEntries.add(node);
            }
        }
    }

    /**
     * With a null configuration, every branch gets an empty pull request list and the category is
     * emptied.
     */
    private void updateBranchEntries(@Nullable BranchesSnapshot localChanges, @Nullable HostingConfiguration d) {
        Set pullRequests;
        RemoteConfig remoteConfig;
        if (d != null) {
            pullRequests = d.getPullRequests();
            remoteConfig = d.getRemoteConfig();
        } else {
            pullRequests = null;
            remoteConfig = null;
        }
        List branchEntries = localChanges != null ? localChanges.getBranchEntries() : Collections.emptyList();
        List localEntries = localChanges != null ? localChanges.getLocalEntries() : Collections.emptyList();
        ArrayList remoteEntries = new ArrayList();
        Map entriesByBranch = new HashMap();
        collectPullRequestEntries(localChanges, pullRequests, remoteConfig, localEntries, remoteEntries, entriesByBranch);
        // The category's entries are replaced as a whole. Branches without collected entries get
        // an empty list, not null.
        remoteCache.setEntries(remoteEntries);
        for (BranchBrowserEntry entry : (List<BranchBrowserEntry>) branchEntries) {
            List branchPullRequests = (List) entriesByBranch.get(entry);
            entry.setPullRequests(branchPullRequests != null ? branchPullRequests : Collections.emptyList());
        }
    }

    @NotNull
    private List getCommentsOf(@NotNull RepositoryKey repositoryKey, @NotNull EntryType entryType) {
        HostingConfiguration d = getConfigurationChecked(repositoryKey);
        if (d == null) {
            return Collections.emptyList();
        }

        Map commentsByCommit = d.getCommentsByCommit();
        if (commentsByCommit == null) {
            return Collections.emptyList();
        }

        // Comments are looked up by the commit itself; a commit without comments gives an empty
        // list.
        List comments = (List) commentsByCommit.get(entryType);
        if (comments == null) {
            return Collections.emptyList();
        }

        // The wrapper blocks changes through the returned list, but changes to the stored list
        // show through it.
        return Collections.unmodifiableList(comments);
    }

    @NotNull
    protected final Map getCommentMap(@NotNull RepositoryKey repositoryKey) {
        HostingConfiguration d = getConfiguration(repositoryKey);
        return d != null ? d.getCommentMap() : Collections.emptyMap();
    }

    final void deleteLocalComments(@NotNull RepositoryKey repositoryKey, List comments) {
        HostingConfiguration d = getConfigurationChecked(repositoryKey);
        if (d == null) {
            return;
        }

        // Source entries are grouped by comment target so that one delete command covers each
        // target, and all of that target's entries are deleted inside its callback.
        ParentEdgeMap entriesByTarget = ParentEdgeMap.create();
        for (Object comment : comments) {
            CommentBase remoteComment = (CommentBase) comment;
            DatedEntry source = remoteComment.getEntry();
            entriesByTarget.put(source.getTarget(), source);
        }

        // The usage event is recorded before the command is handed to the executor.
        notifyAction("comment.delete");

        CommentHandler handler = getCommentHandler();
        context.getCommandExecutor().execute(
                new DeleteCommentsCommand(d.getRepositoryRef(), entriesByTarget.keySet(), viewState, context.getProgressListener(),
                        (repositoryRef, target, command, timeout, monitor, pumpEvents, visibility, settings, progressListener) -> {
                    for (Object s : entriesByTarget.get(target)) {
                        DatedEntry source = (DatedEntry) s;

                        // Each entry gets its own delete task from the comment handler. The task
                        // runs with the callback's arguments but with default visibility and
                        // settings.
                        handler.createDeleteTask(source,
                                repositoryRef, target,
                                viewState, context.getProgressListener())
                                .run(repositoryRef, target, command, timeout, monitor, pumpEvents, Visibility.DEFAULT, Settings.DEFAULT, progressListener);
                    }
                }),
                new TaskName("Delete Comment"));
    }

    @NotNull
    protected abstract CommentHandler getCommentHandler();

    @Nullable
    public final synchronized HostingConfiguration getConfiguration(@NotNull RepositoryKey key) {
        // Hosting switched off in the preferences hides every stored configuration from this
        // lookup and from its callers.
        if (! prefs.getHostingSettings().isEnabled()) {
            return null;
        }
        return configStore.get(key, this);
    }

    private boolean tryEditComment(@NotNull RepositoryKey repositoryKey, Object row) {
        // Only rows that are CommentBase, accepted by the subclass and flagged editable open the
        // edit dialog.
        if (row instanceof CommentBase &&
            isEditableComment(((CommentBase) row).getEntry()) &&
            ((CommentBase) row).isEditable())
        {
            HostingConfiguration d = getConfigurationChecked(repositoryKey);
            if (d == null) {
                return false;
            }
            startEditComment(((CommentBase) row).getEntry(), d.getRepositoryRef());
            return true;
        }
        return false;
    }

    /**
     * Whether a comment of the commit can be added: it is the head of a pull request.
     */
    private boolean canAddComment(@NotNull RepositoryKey repositoryKey, @NotNull EntryType commit) {
        HostingConfiguration d = getConfigurationChecked(repositoryKey);
        // True only when findItem finds the commit in the configuration; without a configuration
        // it is false.
        return d != null && HostingConfiguration.findItem(commit, d) != null;
    }

    private void startEditComment(DatedEntry comment, RepositoryRef ref) {
        notifyAction("comment.edit");

        ProgressListener monitor = context.getProgressListener();

        CommentTarget singleTarget = comment.getTarget();
        // The dialog is built lazily by the supplier inside runCommentDialog. The submit handler
        // turns the new text into an edit task for this comment and its single target.
        runCommentDialog(
                () -> CommentDialog.createEditDialog(
                        Collections.singletonList(singleTarget),
                        providerName,
                        prefs.getAppearance().getEditorFont().getValue(),
                        monitor
                ),
                comment, null,
                ref,
                "Edit Comment",
                (target, commentText, atRef, preferences)
                        -> getCommentHandler().createEditTask(comment, commentText, atRef, target, viewState, monitor),
                monitor
        );
    }

    /**
     * Returns the first pull request whose ref name equals the needle, or null when there is no
     * configuration, no pull request set or no match.
     */
    @Nullable
    private static PullRequestItem findPullRequest(@NotNull RepositoryKey key, @NotNull AbstractHostingProvider p, @NotNull RefName needle) {
        HostingConfiguration d = p.getConfiguration(key);
        if (d == null) {
            return null;
        }
        Set set = d.getPullRequests();
        if (set == null) {
            return null;
        }
        for (Object o : set) {
            PullRequestItem item = (PullRequestItem) o;
            if (PullRequestMatcher.getRefName(item.getInfo()).equals(needle)) {
                return item;
            }
        }
        return null;
    }

    @Nullable
    private static BranchBrowserEntry findBranchEntry(@NotNull RefName ref, @NotNull Map entriesByRef, @NotNull RemoteConfig remoteConfig) {
        // The ref must be a remote ref. Only local refs are checked for it as their upstream.
        Check.isTrue(ref.isRemote(false));
        BranchBrowserEntry result = null;
        for (Object key : entriesByRef.keySet()) {
            RefName refName = (RefName) key;
            if (! refName.isLocal()) {
                continue;
            }
            UpstreamEntry e = remoteConfig.findUpstreamEntry(refName);
            if (e != null && Objects.equals(ref, e.getRemoteRef())) {
                // Two local branches tracking the same remote ref make the match ambiguous, so
                // null is returned and findBranchBrowserEntry falls back to the remote entry. For
                // example, main and dev both tracking origin/main give null.
                if (result != null) {
                    return null;
                }
                result = (BranchBrowserEntry) entriesByRef.get(refName);
            }
        }
        return result;
    }
}
