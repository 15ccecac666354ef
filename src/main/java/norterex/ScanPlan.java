package norterex;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.jgit.dircache.DirCache;
import org.eclipse.jgit.dircache.DirCacheEntry;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.IndexDiff;
import org.eclipse.jgit.submodule.SubmoduleWalk.IgnoreSubmoduleMode;
import org.eclipse.jgit.treewalk.FileTreeIterator;
import org.eclipse.jgit.treewalk.filter.PathFilterGroup;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What one scan of a repository covers: its ranges and the repository's submodule paths. Its walk
 * compares HEAD, index and working tree through JGit.
 */
class ScanPlan {
  private final ScanContext context;
  private final ScanRanges ranges;
  private final Callback callback;
  private final Set<PathResolver> nodePaths;

  ScanPlan(@NotNull ScanContext context, @NotNull ScanRanges ranges, @Nullable Callback callback)
      throws ScanException {
    this.context = context;
    this.ranges = ranges;
    this.callback = callback;
    this.nodePaths = TreeSource.getSubmodules(context.getIndex());
  }

  /**
   * The tree of the paths of scans that the repository holds, or null if there are no scans.
   */
  @Nullable
  static PathTree prepare(@NotNull Collection scans, @NotNull ScanSession session, @NotNull TreeSource source)
      throws ScanException {
    return scans.isEmpty() ? null : PathTree.of(scans, session, source.getIndex(session));
  }

  @NotNull
  static ScanPlan create(@NotNull ScanRanges ranges, @NotNull ScanContext context) throws ScanException {
    return new ScanPlan(context, ranges, null);
  }

  /**
   * Ends the scan of a repository that has submodules: the source reads its index anew next time.
   */
  static void apply(@NotNull RepositoryKey key, @NotNull TreeSource source) {
    source.forget(key.getPath());
  }

  @Nullable
  Callback getCallback() {
    return callback;
  }

  @NotNull
  ScanScope getRanges() {
    return ranges;
  }

  @NotNull
  PathResolver getStart() {
    return PathResolver.ROOT;
  }

  /**
   * The paths of all submodules of the repository.
   */
  @NotNull
  Set getNodePaths() {
    return nodePaths;
  }

  boolean hasSubmodules() {
    return !nodePaths.isEmpty();
  }

  /**
   * Walks the ranges below start: enters each, then visits every entry they cover that HEAD, index
   * or working tree (untracked, not ignored) holds, until the visitor says stop.
   *
   * @return the ranges walked.
   */
  @NotNull
  ScanMarks walk(@NotNull PathResolver start, @NotNull Visitor visitor) throws ScanException {
    ScanMarks marks = new ScanMarks();
    List<String> filter = new ArrayList<>();
    for (ScanRange range : ranges.asList()) {
      if (range.path().isBelow(start)) {
        visitor.enter(range);
        marks.mark(range.path(), range.level());
        filter.add(range.path().getPath());
      }
    }
    if (marks.isEmpty()) {
      return marks;
    }
    DirCache index = context.getIndex();
    try {
      org.eclipse.jgit.lib.Repository repo = context.getSession().getRepository();
      IndexDiff diff = new IndexDiff(repo, Constants.HEAD, new FileTreeIterator(repo));
      diff.setIgnoreSubmoduleMode(IgnoreSubmoduleMode.DIRTY);
      if (!filter.contains("")) {
        diff.setFilter(PathFilterGroup.createFromStrings(filter));
      }
      diff.diff();
      Set<String> paths = new TreeSet<>(diff.getRemoved());
      paths.addAll(diff.getUntracked());
      for (int i = 0; i < index.getEntryCount(); i++) {
        paths.add(index.getEntry(i).getPathString());
      }
      for (String p : paths) {
        PathResolver path = PathResolver.of(p);
        if (!marks.covers(path)) {
          continue;
        }
        boolean conflict = diff.getConflicting().contains(p);
        boolean untracked = diff.getUntracked().contains(p);
        ChangeKind status = conflict ? ChangeKind.CONFLICT : diff.getAdded().contains(p) ? ChangeKind.ADDED
          : diff.getChanged().contains(p) ? ChangeKind.MODIFIED : diff.getRemoved().contains(p) ? ChangeKind.REMOVED
          : untracked ? ChangeKind.UNTRACKED : null;
        ChangeKind relevance = conflict ? ChangeKind.CONFLICT : untracked ? ChangeKind.UNTRACKED
          : diff.getMissing().contains(p) ? ChangeKind.REMOVED : diff.getModified().contains(p) ? ChangeKind.MODIFIED
          : ChangeKind.CLEAN;
        DirCacheEntry entry = index.getEntry(p);
        NodeKind kind = entry != null && entry.getFileMode() == FileMode.GITLINK ? NodeKind.SUBMODULE : NodeKind.FILE;
        if (visitor.visit(new NodeInfo(path.getParent(), path, kind), status, relevance) == VisitResult.stop) {
          break;
        }
      }
    }
    catch (IOException e) {
      throw new ScanException(e);
    }
    return marks;
  }

  /**
   * Hears of a walk.
   */
  interface Visitor {
    default void enter(@NotNull ScanRange range) throws ScanException {
    }

    /**
     * An entry: status is its index side (null when the index equals HEAD), relevance its working
     * tree side.
     */
    @NotNull
    VisitResult visit(@NotNull NodeInfo info, @Nullable ChangeState status, @NotNull ScanRelevance relevance)
        throws ScanException;
  }
}
