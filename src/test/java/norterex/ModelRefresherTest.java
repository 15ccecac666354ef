/*
 * Tests that a refresh turns the working-tree state of a real git repository into edge statuses,
 * change counts and submodule states on a RepoModel. Each test builds a throwaway repository in
 * the temp directory with `repo` and `git`, changes it on disk or through git, and refreshes it
 * through ModelHolders or a directly built ModelRefresher. The result is compared with the
 * `states` map of "status/relevance[/change]" per path. ModelHolders keeps one model per
 * RepoLocation, so later refreshes of the same location, or of a child location for a submodule,
 * can be checked against the model it already holds.
 */
package norterex;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModelRefresherTest {
  /**
   * Raw-typed list holding a single full-depth range at the root, passed as the scan list to most
   * refreshes.
   */
  static final List FULL = List.of(new ScanRange(PathResolver.ROOT, ScanLevel.FULL));

  @TempDir
  Path dir;

  /**
   * Runs git with a fixed identity and the default branch set to main, so later checkouts of main
   * work. The file protocol is allowed because `submodule add` is given local paths. Any nonzero
   * exit throws AssertionError with git's output as the message, and mergeConflict relies on that.
   */
  static void git(Path dir, String... args) throws Exception {
    List<String> cmd = new ArrayList<>(List.of("git", "-c", "user.name=t", "-c", "user.email=t@t", "-c",
      "protocol.file.allow=always", "-c", "init.defaultBranch=main"));
    cmd.addAll(List.of(args));
    Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
    // Output is read to its end before waitFor, so a chatty command cannot block on a full pipe;
    // stderr is merged in so the message shows errors too.
    String out = new String(p.getInputStream().readAllBytes());
    assertEquals(0, p.waitFor(), out);
  }

  /**
   * Each file is written with its own path as content, so "d/b" creates the directory d and a file
   * holding "d/b"; all files go into one commit.
   */
  static Path repo(Path dir, String... files) throws Exception {
    Files.createDirectories(dir);
    git(dir, "init", "-q");
    for (String file : files) {
      Files.createDirectories(dir.resolve(file).getParent());
      Files.writeString(dir.resolve(file), file);
    }
    git(dir, "add", "-A");
    git(dir, "commit", "-q", "-m", "c");
    return dir;
  }

  /**
   * Keys by target path, so an edge whose target path repeats overwrites the earlier entry. A null
   * status prints as "null", and the change part is added only when present, as in
   * "null/MODIFIED/REMOVED".
   */
  static Map<String, String> states(RepoModel model) {
    Map<String, String> states = new HashMap<>();
    for (ModelEdge e : (Iterable<ModelEdge>)model.getEdges()) {
      String change = e.getChange() != null ? "/" + e.getChange() : "";
      states.put(e.getTo().getPath(), e.getStatus() + "/" + e.getRelevance() + change);
    }
    return states;
  }

  @Test
  void refreshGivesTheStatesOnceToTheHolder() throws Exception {
    // The files a, d/b, d/c and e are committed.
    Path r = repo(dir.resolve("r"), "a", "d/b", "d/c", "e");
    // Afterwards a is modified but unstaged, d/b is staged, u is untracked, e is deleted, and d/c
    // is left unchanged.
    Files.writeString(r.resolve("a"), "changed");
    Files.writeString(r.resolve("d/b"), "staged");
    git(r, "add", "d/b");
    Files.writeString(r.resolve("u"), "untracked");
    Files.delete(r.resolve("e"));
    ModelHolders holders = new ModelHolders();
    RepoLocation loc = new RepoLocation(r, null);
    RepoModel model = holders.refresh(loc, RefreshLevel.FULL, FULL, ScanMonitor.NONE);
    assertEquals(Map.of("a", "null/MODIFIED", "d/b", "MODIFIED/CLEAN", "d/c", "null/CLEAN", "u", "UNTRACKED/UNTRACKED",
      "e", "null/REMOVED"), states(model));
    assertEquals(7, model.getNodes().size()); // root, a, d, d/b, d/c, e, u
    // Three changes, one of them staged (d/b is the only staged file), and no conflict.
    assertEquals(List.of(3, 1, false), List.of(model.getChangeCount(), model.getStagedCount(), model.isConflicted()));
    assertTrue(model.isDirty());
    // The holder keeps the very model that the refresh returned.
    assertSame(model, holders.get(loc).getModel());
    // A second refresh of the same location picks up the edit made after the first one.
    Files.writeString(r.resolve("d/c"), "edited");
    assertEquals("null/MODIFIED", states(holders.refresh(loc, RefreshLevel.FULL, FULL, ScanMonitor.NONE)).get("d/c"));
  }

  @Test
  void mergeConflict() throws Exception {
    Path r = repo(dir.resolve("r"), "a");
    git(r, "checkout", "-q", "-b", "other");
    Files.writeString(r.resolve("a"), "other");
    git(r, "commit", "-q", "-am", "o");
    git(r, "checkout", "-q", "main");
    Files.writeString(r.resolve("a"), "main");
    git(r, "commit", "-q", "-am", "m");
    // The merge conflicts and git exits nonzero, so the helper's assertion fails; the repository
    // is left mid-merge with a conflicted.
    assertThrows(AssertionError.class, () -> git(r, "merge", "-q", "other"));
    RepoModel model = new ModelHolders().refresh(new RepoLocation(r, null), RefreshLevel.FULL, FULL, ScanMonitor.NONE);
    assertEquals(Map.of("a", "CONFLICT/CONFLICT"), states(model));
    // The conflicted file counts both as a change and as staged.
    assertEquals(List.of(1, 1, true), List.of(model.getChangeCount(), model.getStagedCount(), model.isConflicted()));
  }

  @Test
  void scanOfPartKeepsTheRest() throws Exception {
    Path r = repo(dir.resolve("r"), "a", "d/b", "d/c");
    RepoLocation loc = new RepoLocation(r, null);
    // This first model is built before any edits, so every file starts clean.
    RepoModel model = new ModelHolders().refresh(loc, RefreshLevel.FULL, FULL, ScanMonitor.NONE);
    Files.writeString(r.resolve("a"), "changed");
    Files.writeString(r.resolve("d/b"), "changed");
    Files.delete(r.resolve("d/c"));
    GitServices services = new GitServices();
    // The refresher is built directly so that scanRepo can be given partial scan lists.
    ModelRefresher refresher = new ModelRefresher(new Repository(), new ModelSettings(), FileSystem.LOCAL,
      new ObjectStore(), services, true, RefreshLevel.FULL, null);
    ScanSession session = FileSystem.LOCAL.open(r, OpenMode.READ);
    Map<String, String> expected = Map.of("a", "null/MODIFIED", "d/b", "null/MODIFIED", "d/c", "null/REMOVED");
    // Each string lists path and level pairs separated by spaces, so "d FULL a SHALLOW" scans d
    // fully and a shallowly; "gone" names a path that is not in the repository.
    for (String scan : new String[] {"d FULL a SHALLOW", "d/b SHALLOW", " SHALLOW", "gone SHALLOW"}) {
      List scans = new ArrayList();
      String[] words = scan.split(" ", -1);
      for (int i = 0; i < words.length; i += 2) {
        scans.add(new ScanRange(PathResolver.of(words[i]), ScanLevel.valueOf(words[i + 1])));
      }
      // A fresh HEAD snapshot is taken on every pass and then handed to scanRepo.
      RepoSnapshot root = ScanSource.HEAD.scanRoot(r, session);
      RepoModel old = model;
      model = refresher.scanRepo(loc, root, ScanPlan.prepare(scans, session, services.getTreeSource()), scans, model,
        session, ScanMonitor.NONE);
      // All three changes are found on the first pass, and each later pass must leave them in
      // place.
      assertEquals(expected, states(model));
      assertEquals(scan.startsWith("d"), model != old); // a shallow root or a path not there covers nothing new
      // Checked on every pass, including those that hand back the old model.
      assertSame(root, model.getTree().getRoot());
      // Writes back a's committed content (files hold their own names), so if a later pass
      // rescanned a it would turn clean and fail the expected map.
      Files.writeString(r.resolve("a"), "a"); // kept unless a is scanned
    }
    session.close();
  }

  @Test
  void submodulesAndTheirParent() throws Exception {
    Path sub = repo(dir.resolve("sub"), "x");
    Path r = repo(dir.resolve("r"), "a");
    // Three submodules cloned from the same local repository.
    for (String name : new String[] {"clean", "dirty", "gone"}) {
      git(r, "submodule", "add", "-q", sub.toString(), name);
    }
    git(r, "commit", "-q", "-m", "subs");
    // The edit inside dirty makes that submodule's working tree dirty; gone is then deinitialized,
    // which empties its working tree.
    Files.writeString(r.resolve("dirty/x"), "changed");
    git(r, "submodule", "deinit", "-q", "gone");
    ModelHolders holders = new ModelHolders();
    RepoLocation loc = new RepoLocation(r, null);
    RepoModel model = holders.refresh(loc, RefreshLevel.FULL, FULL, ScanMonitor.NONE);
    assertFalse(model.getSubmoduleState(PathResolver.of("clean")).isDirty());
    assertTrue(model.getSubmoduleState(PathResolver.of("dirty")).isDirty());
    assertNull(model.getSubmoduleState(PathResolver.of("gone")));
    assertEquals(3, model.getPaths().size());
    assertTrue(RepoModel.describe(model).endsWith(" 1 dirty submodules"));
    // A deinitialized submodule shows up as an ordinary clean entry with no submodule state.
    assertEquals("null/CLEAN", states(model).get("gone"));

    // An empty commit moves clean's HEAD away from the commit recorded in the parent.
    git(r.resolve("clean"), "commit", "-q", "--allow-empty", "-m", "moved");
    RepoLocation child = new RepoLocation(r.resolve("clean"), loc);
    // Refreshing the child location also updates the parent model the holder keeps, both its
    // recorded commit and its edge state.
    RepoModel moved = holders.refresh(child, RefreshLevel.FULL, FULL, ScanMonitor.NONE);
    RepoModel parent = holders.getModel(loc);
    assertEquals(moved.getCommitId(), parent.getSubmoduleState(PathResolver.of("clean")).getRepository().getCommitId());
    assertEquals("null/MODIFIED/REMOVED", states(parent).get("clean"));
    assertEquals(1, parent.getChangeCount());
    // A second refresh of the unchanged child leaves the parent's model instance untouched.
    holders.refresh(child, RefreshLevel.FULL, FULL, ScanMonitor.NONE);
    assertSame(parent, holders.getModel(loc));

    // an added submodule at another commit is changed too, as git status's AM
    git(r, "submodule", "add", "-q", sub.toString(), "added");
    git(r.resolve("added"), "commit", "-q", "--allow-empty", "-m", "moved");
    // Counts two changes: clean, moved earlier, and the newly added submodule.
    assertEquals(2, new ModelHolders().refresh(loc, RefreshLevel.FULL, FULL, ScanMonitor.NONE).getChangeCount());
  }

  @Test
  void cancelledOrSwitchedOffSubmoduleScan() throws Exception {
    Path r = repo(dir.resolve("r"), "a");
    git(r, "submodule", "add", "-q", repo(dir.resolve("sub"), "x").toString(), "s");
    ModelHolders holders = new ModelHolders();
    RepoLocation loc = new RepoLocation(r, null);
    // The monitor answers false on its first call and true on every later one; the model is still
    // stored and reports no dirty state.
    int[] calls = {0};
    RepoModel model = holders.refresh(loc, RefreshLevel.FULL, FULL, () -> calls[0]++ > 0);
    assertSame(model, holders.getModel(loc));
    assertFalse(model.isDirty());
    // Switching submodule scanning off by system property; the finally block clears it so other
    // tests are unaffected.
    System.setProperty("model.refresh.submodules", "false");
    try {
      Files.writeString(r.resolve("s/x"), "changed");
      holders = new ModelHolders();
      model = holders.refresh(loc, RefreshLevel.FULL, FULL, ScanMonitor.NONE);
      // Even with s/x edited, only s has a state and no submodule state is built for it.
      assertEquals(Set.of(PathResolver.of("s")), model.getStates().keySet());
      assertNull(model.getSubmoduleState(PathResolver.of("s")));
    }
    finally {
      System.clearProperty("model.refresh.submodules");
    }
  }

  /**
   * Static so it can be invoked by reflection on the copy of this class loaded afresh; returns
   * elapsed milliseconds.
   */
  static long timedRefresh(Path r) throws Exception {
    long start = System.currentTimeMillis();
    new ModelHolders().refresh(new RepoLocation(r, null), RefreshLevel.FULL, FULL, ScanMonitor.NONE);
    return System.currentTimeMillis() - start;
  }

  @Test
  void debugDelaysWaitAndLog() throws Exception {
    Path r = repo(dir.resolve("r"), "a");
    List<String> logged = new ArrayList<>();
    // The filter records each message and returns add's result, which is true, so records still
    // pass through.
    java.util.logging.Logger.getLogger("norterex.log.model").setFilter(record -> logged.add(record.getMessage()));
    System.setProperty("debug.log.model.refresh.delay.repo.before", "400");
    try {
      // the delays are read when the class is loaded: load the classes afresh
      List<URL> urls = new ArrayList<>();
      for (String path : System.getProperty("java.class.path").split(File.pathSeparator)) {
        urls.add(Path.of(path).toUri().toURL());
      }
      // With the platform loader as parent, classes on the class path are loaded again by this
      // loader instead of being shared with the test's own loader.
      ClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader());
      // Loading this test class through the new loader makes timedRefresh and everything it calls
      // use the freshly loaded classes.
      Method refresh = loader.loadClass(getClass().getName()).getDeclaredMethod("timedRefresh", Path.class);
      refresh.setAccessible(true);
      assertTrue((long)refresh.invoke(null, r) >= 400);
    }
    finally {
      System.clearProperty("debug.log.model.refresh.delay.repo.before");
      java.util.logging.Logger.getLogger("norterex.log.model").setFilter(null);
    }
    // Only the before-scan delay was set, so only its message appears.
    assertTrue(logged.contains("Refresh delay before scan!"), logged.toString());
    assertFalse(logged.contains("Refresh delay after scan!"));
  }
}
