package norterex;

import java.io.File;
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
import org.jetbrains.annotations.Nullable;

/**
 * What a scan of a repository covers: its ranges and the repository's submodule paths.
 */
class ScanPlan {
  private final ScanContext context;
  private final ScanRanges ranges;
  private final Callback callback;
  private final Set<PathResolver> nodePaths;

  ScanPlan(ScanContext context, ScanRanges ranges, @Nullable Callback callback) throws ScanException {
    this.context = context;
    this.ranges = ranges;
    this.callback = callback;
    // Sorted in path order, so submodules always come out in the same order.
    this.nodePaths = new TreeSet<>(PathOrder.NATURAL);
    DirCache index = context.getIndex();
    // Gitlink entries of the index are the submodules, checked out or not.
    for (int i = 0; i < index.getEntryCount(); i++) {
      if (index.getEntry(i).getFileMode() == FileMode.GITLINK) {
        nodePaths.add(PathResolver.of(index.getEntry(i).getPathString()));
      }
    }
  }

  /**
   * The tree of the paths of scans that the repository holds, or null if there is nothing to scan.
   */
  @Nullable
  static PathTree prepare(Collection scans, ScanSession session, TreeSource source) throws ScanException {
    // Null for no scans or an empty session; the index is not read then.
    return scans.isEmpty() || session.isEmpty() ? null : PathTree.of(scans, session, source.getIndex(session));
  }

  static ScanPlan create(ScanRanges ranges, ScanContext context) throws ScanException {
    return new ScanPlan(context, ranges, null);
  }

  /**
   * The source is to read the repository's index anew.
   */
  static void apply(RepositoryKey key, TreeSource source) {
    source.forget(key.getPath());
  }

  Callback getCallback() {
    return callback;
  }

  ScanScope getRanges() {
    return ranges;
  }

  PathResolver getStart() {
    return PathResolver.ROOT;
  }

  /**
   * The paths of all submodules of the repository.
   */
  Set getNodePaths() {
    return nodePaths;
  }

  boolean hasSubmodules() {
    return !nodePaths.isEmpty();
  }

  /**
   * Enters each range below start, then visits every entry they cover that HEAD, index or working
   * tree (untracked, not ignored) holds, comparing the three through JGit, until told to stop.
   *
   * @return the ranges walked.
   */
  ScanMarks walk(PathResolver start, Visitor visitor) throws ScanException {
    ScanMarks marks = new ScanMarks();
    List<String> filter = new ArrayList<>();
    for (ScanRange range : ranges.asList()) {
      // Ranges not below start are neither entered, marked nor walked.
      if (range.path().isBelow(start)) {
        visitor.enter(range);
        marks.mark(range.path(), range.level());
        filter.add(range.path().getPath());
      }
    }
    // No range below start: nothing is diffed and empty marks are returned.
    if (marks.isEmpty()) {
      return marks;
    }
    DirCache index = context.getIndex();
    try {
      org.eclipse.jgit.lib.Repository repo = context.getSession().getRepository();
      IndexDiff diff = new IndexDiff(repo, Constants.HEAD, new FileTreeIterator(repo));
      // DIRTY ignores changes inside a submodule's work tree; only a different checked-out commit
      // counts.
      diff.setIgnoreSubmoduleMode(IgnoreSubmoduleMode.DIRTY);
      // The root range has an empty path, which a path filter rejects, so then the whole tree is
      // diffed.
      if (!filter.contains("")) {
        diff.setFilter(PathFilterGroup.createFromStrings(filter));
      }
      diff.diff();
      // Removed and untracked paths are not in the index, so they are added here; the set sorts
      // them and drops duplicates.
      Set<String> paths = new TreeSet<>(diff.getRemoved());
      paths.addAll(diff.getUntracked());
      for (int i = 0; i < index.getEntryCount(); i++) {
        paths.add(index.getEntry(i).getPathString());
      }
      for (String p : paths) {
        PathResolver path = PathResolver.of(p);
        // Index entries are taken whole, not through the diff filter, so those outside the walked
        // ranges are skipped here.
        if (!marks.covers(path)) {
          continue;
        }
        boolean conflict = diff.getConflicting().contains(p);
        boolean untracked = diff.getUntracked().contains(p);
        // Index side: conflict first, then added, changed, removed, untracked; null means the
        // index equals HEAD.
        ChangeKind status = conflict ? ChangeKind.CONFLICT : diff.getAdded().contains(p) ? ChangeKind.ADDED
          : diff.getChanged().contains(p) ? ChangeKind.MODIFIED : diff.getRemoved().contains(p) ? ChangeKind.REMOVED
          : untracked ? ChangeKind.UNTRACKED : null;
        // as in git, a gitlink whose folder holds no repository (deinit) is unchanged
        ChangeKind relevance = conflict ? ChangeKind.CONFLICT : untracked ? ChangeKind.UNTRACKED
          : diff.getMissing().contains(p) && !(nodePaths.contains(path) && new File(repo.getWorkTree(), p).isDirectory())
          ? ChangeKind.REMOVED : diff.getModified().contains(p) ? ChangeKind.MODIFIED : ChangeKind.CLEAN;
        // Removed or untracked paths have no index entry and count as FILE.
        DirCacheEntry entry = index.getEntry(p);
        NodeKind kind = entry != null && entry.getFileMode() == FileMode.GITLINK ? NodeKind.SUBMODULE : NodeKind.FILE;
        // A stop answer ends the walk; the marks are still returned.
        if (visitor.visit(new NodeInfo(path.getParent(), path, kind), status, relevance) == VisitResult.stop) {
          break;
        }
      }
    }
    catch (IOException e) {
      throw new ScanException(e);
    }
    // Marks hold every entered range, even when the walk stopped early.
    return marks;
  }

  interface Visitor {
    /**
     * Called once per range below start, before any entry is visited; throwing aborts the walk.
     */
    default void enter(ScanRange range) throws ScanException {
    }

    /**
     * An entry, its index side (null if the index equals HEAD) and its working tree side.
     */
    VisitResult visit(NodeInfo info, @Nullable ChangeState status, ScanRelevance relevance)
        throws ScanException;
  }
}
