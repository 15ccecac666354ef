/*
 * Declares what the views ask of a hosting provider, with nearly every call keyed by the
 * RepositoryKey of the repository it concerns. Its methods cover refreshing and listing pull
 * requests, refreshing, listing, editing and deleting comments, adding their actions and menu
 * items, painting comment rows and building web links. Changes are announced to listeners
 * registered with addListener. A @Nullable return is the provider's way of saying it has nothing
 * for the asked item.
 */
package norterex;

import java.util.List;
import java.util.Set;

import org.eclipse.swt.graphics.GC;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A hosting provider as the program's views use it: the pull requests and comments of a
 * repository's hosted repository, and the actions on them.
 */
public interface RepositoryCommentSource {
    /**
     * Returns the provider to use for the given repository; the result is never null.
     */
    @NotNull
    RepositoryCommentSource asProvider(@NotNull RepositoryKey repositoryKey);

    @NotNull
    HostingRepoInfo getHostType();

    @NotNull
    HostingDefaults getDefaults();

    @NotNull
    String getDisplayName(@NotNull RepositoryKey key);

    /**
     * The service is named by a plain string that the implementation interprets.
     */
    boolean isAvailable(@NotNull RepositoryKey repositoryKey, @NotNull String service);

    /**
     * Whether the repository's branch entries show pull requests.
     */
    boolean showsPullRequests(@NotNull RepositoryKey key);

    /**
     * removeListener takes the same listener instance that addListener received.
     */
    void addListener(@NotNull ProviderListener l);

    void removeListener(@NotNull ProviderListener l);

    // pull requests

    boolean refreshPullRequests(@NotNull RefreshContext refreshContext, @NotNull TaskMonitor monitor, boolean allowActions, boolean force);

    boolean hasPullRequests(@NotNull RepositoryKey repositoryKey);

    /**
     * The local branches of the pull requests (refs: the refs, from which those of pull requests
     * are taken; previousEntries: the earlier items, kept where they still fit).
     */
    @NotNull
    List getPullRequestItems(@NotNull RepositoryKey repositoryKey, @NotNull Set refs, @NotNull BranchState branchState, @NotNull Set previousEntries);

    /**
     * The collector receives the categories that the items are sorted into.
     */
    void decorateItems(@NotNull RepositoryKey repositoryKey, @NotNull List items, @NotNull BranchCategoryCollector categories);

    /**
     * Null when the category has no ref target.
     */
    @Nullable
    RefTarget getCategoryRefTarget(@NotNull RepositoryKey repositoryKey, @NotNull BranchCategory category);

    /**
     * Null when the branch entry has no linked pull request.
     */
    @Nullable
    LinkedItem getLinkedPullRequest(@NotNull RepositoryKey repositoryKey, @NotNull BranchEntry e);

    boolean containsRef(@NotNull RepositoryKey key, @NotNull EntryType commit);

    boolean isPullRequestBranch(@NotNull RepositoryKey repositoryKey, @NotNull RefName rn, @Nullable RefName upstream);

    void writeRefs(@NotNull RefreshContext refreshContext, @NotNull RefWriter writer);

    boolean createPullRequest(@NotNull RepositoryRef atRef, @NotNull RefName rn, @Nullable RefName upstream);

    /**
     * Null when no pull request actions fit the selection, unlike createCommentActions, which
     * always returns a list.
     */
    @Nullable
    List createPullRequestActions(@NotNull RepositoryRef atRef, @NotNull SelectionContext ctx);

    void addPullRequestMenuItems(@NotNull RepositoryRef atRef, @NotNull List selection, @NotNull MenuBuilder menu, @NotNull MenuContext menuContext);

    // comments

    boolean refreshCommentsAction(@NotNull CommitComparison comparison, boolean allowActions);

    @NotNull
    List getComments(@NotNull RepositoryKey key);

    @NotNull
    List getCommentsForRevision(@NotNull RepositoryKey repositoryKey, @NotNull EntryType entryType);

    @NotNull
    List getCommentsForDiff(@NotNull DiffContext ctx, @NotNull DiffSide side);

    @NotNull
    List createCommentActions(@NotNull RepositoryKey repositoryKey, @NotNull SelectionContext ctx);

    boolean addCommentToRevision(@NotNull RepositoryKey repositoryKey, @NotNull EntryType entryType);

    /**
     * firstLine and lastLine bound the lines of the new comment, and diffContext is typed Object;
     * any actions are added to the given list.
     */
    boolean addPreviewCreateAction(@NotNull RepositoryRef atRef, @NotNull Object diffContext, int firstLine, int lastLine,
                                   @NotNull ActionList actions, boolean inline);

    boolean isCommentingEnabled(@NotNull RepositoryKey repositoryKey, @NotNull DiffSide side);

    boolean addCommentMenuActions(@NotNull RepositoryRef atRef, @NotNull CommentRow row, @NotNull ActionList actions);

    boolean editCommentRow(@NotNull RepositoryRef atRef, @NotNull CommentRow row);

    boolean canEditComment(@NotNull RepositoryKey repositoryKey, @NotNull CommentNode comment);

    boolean canDeleteComment(@NotNull RepositoryKey repositoryKey, @NotNull CommentNode comment);

    boolean deleteComment(@NotNull RepositoryKey repositoryKey, @NotNull CommentNode comment);

    /**
     * Takes a list of comments, where deleteComment takes a single node.
     */
    boolean deleteComments(@NotNull RepositoryKey repositoryKey, @NotNull List comments);

    void collectCommentActions(@NotNull RepositoryKey repositoryKey, @NotNull EntryType entryType, @NotNull GraphEvent collector);

    /**
     * Paints one comment row into the box given by left, top and width; the row height is up to
     * the caller.
     */
    boolean paintComment(@NotNull RepositoryKey repositoryKey, int left, int top, int width, CommentRow row, GC gc, ColorProvider colors);

    // web links

    @Nullable
    String getCommitUrl(@NotNull RepositoryKey repositoryKey, @NotNull EntryType entryType);

    /**
     * Null when no web URL can be built for the row.
     */
    @Nullable
    String buildWebUrl(@NotNull RepositoryKey key, @NotNull Row row);
}
