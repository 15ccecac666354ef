/*
 * Tests how `WorkingModel` builds a `RepoModel` from edges and submodule states. `counts` reads
 * four values: the change count, the staged count, the conflicted flag and `RepoModel.hasChanges`.
 * Each build is checked against the edges added up to that point. Edges must come from the same
 * `RootTracker` as the model, and an edge with no status, change or relevance is rejected.
 */
package norterex;

import static norterex.ChangeKind.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

class WorkingModelTest {
  /**
   * The tracker the model is created with. Edges are built from it, except the one checked for
   * rejection.
   */
  final RootTracker tree = new RootTracker(null);

  WorkingModel create() {
    return WorkingModel.create(tree, null, new RepoLocation(Path.of("r"), null), null, ScanScope.EMPTY, null);
  }

  ModelEdge edge(RootTracker tree, ChangeState status, NodeChange change, ScanRelevance relevance) {
    return new ModelEdge(new NodeInfo(PathResolver.ROOT, PathResolver.of("f"), NodeKind.FILE), tree, status, change,
      relevance);
  }

  static List counts(RepoModel model) {
    // The list elements are compared with `List.of` values, so the order is fixed: change count,
    // staged count, conflicted, has changes.
    return List.of(model.getChangeCount(), model.getStagedCount(), model.isConflicted(), RepoModel.hasChanges(model));
  }

  @Test
  void countsChangedStagedAndConflicted() {
    WorkingModel working = create();
    working.addEdge(edge(tree, null, null, CLEAN));
    // A clean edge adds nothing.
    assertEquals(List.of(0, 0, false, false), counts(working.build(RefreshLevel.FULL, RefreshLevel.FULL)));
    working.addEdge(edge(tree, null, null, MODIFIED));
    working.addEdge(edge(tree, ADDED, null, CLEAN));
    working.addEdge(edge(tree, UNTRACKED, null, UNTRACKED));
    // a node change decides before the relevance
    working.addEdge(edge(tree, null, ChangeType.MODIFIED, MODIFIED));
    working.addEdge(edge(tree, null, ChangeType.REMOVED, null));
    // The five edges added above give 3 changes and 1 staged, and no conflict.
    assertEquals(List.of(3, 1, false, true), counts(working.build(RefreshLevel.FULL, RefreshLevel.FULL)));
    working.addEdge(edge(tree, CONFLICT, null, CONFLICT));
    working.addEdge(edge(tree, MODIFIED, null, CLEAN));
    // A conflict edge and an edge with a `MODIFIED` status bring the totals to 4 changes and 3
    // staged, and set the conflicted flag.
    assertEquals(List.of(4, 3, true, true), counts(working.build(RefreshLevel.FULL, RefreshLevel.FULL)));
    // An edge with status, change and relevance all null is rejected.
    assertThrows(UnsupportedOperationFailure.class, () -> working.addEdge(edge(tree, null, null, null)));
    // An edge built on a different `RootTracker` is rejected.
    assertThrows(IllegalStateException.class, () -> working.addEdge(edge(new RootTracker(null), null, null, CLEAN)));
  }

  @Test
  void countsDirtySubmodules() {
    WorkingModel working = create();
    // A null state still counts for `hasStates`, but adds nothing to the counts.
    working.putState(PathResolver.of("gone"), null);
    assertTrue(working.hasStates());
    assertEquals(List.of(0, 0, false, false), counts(working.build(RefreshLevel.FULL, RefreshLevel.FULL)));
    RepoSnapshot snapshot = new RepoSnapshot(Path.of("r/s"), null);
    working.putState(PathResolver.of("clean"), new SubmoduleState(snapshot, false));
    working.putState(PathResolver.of("dirty"), new SubmoduleState(snapshot, true));
    RepoModel model = working.build(RefreshLevel.FULL, RefreshLevel.FULL);
    // Only the submodule state built with true is counted as dirty.
    assertTrue(RepoModel.describe(model).endsWith(" 1 dirty submodules"));
    // The counts stay at zero, yet a dirty submodule alone makes `hasChanges` true.
    assertEquals(List.of(0, 0, false, true), counts(model));
  }
}
