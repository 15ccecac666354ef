package norterex;

import java.util.function.Predicate;

import com.miratra.q.core.prop.BooleanProp;
import com.miratra.q.core.prop.QPropDescB;
import org.jetbrains.annotations.Nullable;

/**
 * The steps that plan a scan of a repository's working tree.
 */
final class ScanSupport {
  static final Logger LOG = LogFactory.getLogger("norterex.log.model.scan");
  static final SubmoduleFlag SUBMODULE_FLAG = new SubmoduleFlag();

  private ScanSupport() {
  }

  /**
   * Plans the scan of the ranges whose paths tree holds; unless cached, the index is read anew.
   */
  static ScanPair scan(ScanSession session, PathTree tree, ScanRanges ranges,
      ScanContext context, @Nullable Callback callback, boolean cached) throws ScanException {
    if (!cached) {
      // Dropping the cached tree source for this working tree makes the plan read the index anew.
      context.getConfig().getTreeSource().forget(session.getPath());
    }
    ScanRanges scanned = new ScanRanges();
    for (ScanRange range : ranges.asList()) {
      // Ranges whose path the tree lacks are dropped, so scanned may end up empty.
      if (tree.contains(range.path())) {
        scanned.put(range.path(), range.level());
      }
    }
    // The same filtered ranges go into the plan and back to the caller.
    return new ScanPair(new ScanPlan(context, scanned, callback), scanned);
  }

  /**
   * Flags the submodule paths of plan below root that ranges cover, at the level marks give, unless
   * exclude accepts them.
   */
  static ScanFlags build(ScanPlan plan, ScanMarks marks, ScanRanges ranges,
      PathResolver root, Predicate<PathResolver> exclude) {
    ScanMarks flags = new ScanMarks();
    // getNodePaths must hold only PathResolver elements, or this loop throws ClassCastException.
    for (PathResolver path : (Iterable<PathResolver>)plan.getNodePaths()) {
      ScanLevel level = marks.get(path);
      // A path needs all four: a level in marks, a covering range, a place below root and no
      // exclusion; unmarked paths are skipped first.
      if (level != null && ranges.covers(path) && path.isBelow(root) && !exclude.test(path)) {
        flags.mark(path, level);
      }
    }
    return flags;
  }

  @QPropDescB(key = "model.refresh.submodules", def = true, needsRestart = false,
    desc = "Set to `false` to leave submodules out of the working tree refresh.")
  static final class SubmoduleFlag extends BooleanProp {
    boolean isEnabled() {
      return getValue();
    }
  }
}
