/*
 * Tests remote and tracking configuration read from a real clone. init makes src with branches
 * main and dev, clones it bare into origin.git and clones that into repo. It then adds branch
 * entries with a "." remote, a remote named none, a merge without a remote and an upstream that
 * does not exist, plus remotes up (fetch and push refspecs) and bare (URL only). Config is reread
 * with fromPath in each check, so git changes made during a test show only in later reads.
 */
package norterex;

import static norterex.Git.*;
import static norterex.RefName.*;
import static norterex.RemoteConfig.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RemoteConfigTest {
  private static final RefName MAIN = ofBranch("main");
  private static final RefName ORIGIN_MAIN = remoteBranch("origin", "main");
  private static final RefName ORIGIN_DEV = remoteBranch("origin", "dev");
  private static final RefName PROD = parse("refs/heads/prod");

  @TempDir
  Path tmp;
  Path repo;
  Context context;

  @BeforeEach
  void init() throws Exception {
    run(tmp, "init", "-q", "src");
    run(tmp, "-C", "src", "commit", "-q", "--allow-empty", "-m", "c");
    run(tmp, "-C", "src", "branch", "dev");
    run(tmp, "clone", "-q", "--bare", "src", "origin.git");
    run(tmp, "clone", "-q", "origin.git", "repo");
    repo = tmp.resolve("repo");
    context = new Context(new ConfigOptions(tmp.resolve("global")));
    // Each line is a key and a value split at its single space.
    String[] lines = {"branch.here.remote .", "branch.here.merge refs/heads/main", "branch.ghost.remote none",
      "branch.plain.merge refs/heads/dev", "branch.gone.remote origin", "branch.gone.merge refs/heads/gone",
      "remote.up.url ../upstream.git", "remote.up.fetch +refs/heads/*:refs/remotes/up/*",
      "remote.up.push refs/heads/main:refs/heads/prod", "remote.bare.url x.git"};
    for (String line : lines) {
      // --add keeps earlier values of the same key, so a key can hold more than one value.
      run(repo, "config", "--add", line.split(" ")[0], line.split(" ")[1]);
    }
  }

  private Repo open() {
    return new Repo(RepoSession.open(repo, context.getSettings()));
  }

  private RemoteConfig read() {
    return fromPath(repo, context);
  }

  /**
   * Returns null when there is no push plan, otherwise its targets.
   */
  private List targets(RefName branch, boolean wildcard, boolean keys) {
    PushPlan plan = read().getPushTargets(branch, null, wildcard, keys);
    return plan != null ? plan.getTargets() : null;
  }

  @Test
  void remotesAndTracking() throws Exception {
    RemoteConfig config = read();
    // The clone checks out main, which tracks origin/main.
    assertEquals(MAIN, config.getCurrentBranch());
    assertEquals(ORIGIN_MAIN, config.getUpstreamBranch(MAIN));
    // A branch whose remote is "." has an entry marked disabled, while one whose remote is none
    // has no entry at all.
    assertTrue(config.findBranchEntry(ofBranch("here")).isDisabled());
    assertNull(config.findBranchEntry(ofBranch("ghost")));
    // With only a merge set, the upstream resolves to origin/dev.
    assertEquals(ORIGIN_DEV, config.getUpstreamBranch(ofBranch("plain")));
    // gone's upstream ref does not exist, so none is returned.
    assertNull(config.getUpstreamBranch(ofBranch("gone")));
    // origin/HEAD points to origin/main
    assertEquals(ORIGIN_MAIN, config.getUpstreamBranch(remoteBranch("origin", "HEAD")));
    assertTrue(config.hasRemoteRef(ORIGIN_DEV));
    assertEquals(3, config.getEntriesFor(config.findRemoteRef("origin")).size());
    // Looking the origin entry up by its URL gives back the same object.
    assertSame(config.getOriginRemote(), findEntryByUrl(config.getOriginRemote().getUrl(), config));

    // A detached HEAD has no current branch; the bare origin has no remote refs, and a missing
    // path has no remote entries.
    run(repo, "checkout", "-q", "--detach");
    assertNull(read().getCurrentBranch());
    assertTrue(fromPath(tmp.resolve("origin.git"), context).getRemoteRefs().isEmpty());
    assertTrue(fromPath(tmp.resolve("none"), context).getRemoteEntries().isEmpty());
  }

  @Test
  void pushTargets() throws Exception {
    assertEquals(List.of(ORIGIN_MAIN), targets(MAIN, false, true));
    assertNull(targets(ofBranch("here"), false, true));
    assertNull(targets(ofBranch("solo"), false, true));
    assertEquals(remoteBranch("upstream", "solo"), read().getRemoteBranch(ofBranch("solo"), new RemoteName("up"), false));
    // With up as push default and a second, wildcard push refspec, main maps to prod, to main
    // through the wildcard, and to the wildcard pattern itself.
    run(repo, "config", "remote.pushDefault", "up");
    run(repo, "config", "--add", "remote.up.push", "refs/heads/*:refs/heads/*");
    assertEquals(List.of(PROD, MAIN, parse("refs/heads/*")), targets(MAIN, true, true));
    assertEquals(List.of(remoteBranch("upstream", "prod"), remoteBranch("upstream", "main")), targets(MAIN, false, false));
    // The option keeps only the first matching target and is cleared straight away.
    System.setProperty("core.push.onlyToFirstMatchingTarget", "true");
    assertEquals(List.of(PROD), targets(MAIN, true, true));
    System.clearProperty("core.push.onlyToFirstMatchingTarget");
    // A pushRemote of origin with push.default current pushes main only to main.
    run(repo, "config", "branch.main.pushRemote", "origin");
    run(repo, "config", "push.default", "current");
    assertEquals(List.of(MAIN), targets(MAIN, true, true));

    // origin/dev maps back to the server's refs/heads/dev.
    assertEquals(parse("refs/heads/dev"), read().mapToServerRef(ORIGIN_DEV));
    // Fails both for a remote that does not exist and for bare, which has a URL but no fetch
    // refspec.
    assertThrows(ScanException.class, () -> read().mapToServerRef(remoteBranch("none", "x")));
    assertThrows(ScanException.class, () -> read().mapToServerRef(remoteBranch("bare", "x")));
  }

  @Test
  void upstream() throws Exception {
    RepoAccess access = new RepoAccess(open(), context);
    List<String> warnings = new ArrayList<>();
    // Warnings are collected in a list through a method reference.
    Messages m = warnings::add;
    Path file = repo.resolve(".git/config");
    setUpstream(ofBranch("a"), ORIGIN_DEV, m, access);
    setUpstream(ofBranch("b"), MAIN, m, access);
    setUpstream(ofBranch("c"), remoteBranch("origin", "x"), m, access);
    // Passing null clears main's upstream.
    setUpstream(MAIN, null, m, access);
    assertEquals("origin refs/heads/dev", get(file, "branch.a.remote") + " " + get(file, "branch.a.merge"));
    assertEquals(". refs/heads/main", get(file, "branch.b.remote") + " " + get(file, "branch.b.merge"));
    // c's target does not exist: only a warning; main's upstream is cleared
    assertEquals("null 1 null", get(file, "branch.c.remote") + " " + warnings.size() + " " + get(file, "branch.main.merge"));
    // The upstream set above reads back as origin/dev.
    assertEquals(ORIGIN_DEV, mapToRemoteRef(ofBranch("a"), access));

    RefName head = remoteBranch("origin", "HEAD");
    // For origin/HEAD the upstream is the target of the symbolic ref, and null deletes that ref.
    setUpstream(head, ORIGIN_DEV, m, access);
    assertEquals(ORIGIN_DEV.getFullName(), run(repo, "symbolic-ref", head.getFullName()));
    setUpstream(head, null, m, access);
    assertEquals("", run(repo, "for-each-ref", head.getFullName()));
    // Deleting origin/HEAD leaves origin/dev itself in place.
    assertTrue(read().hasRemoteRef(ORIGIN_DEV));
  }

  @Test
  void remoteIds() throws Exception {
    Repo r = open();
    RemoteName origin = new RemoteName("origin");
    // a remote added after the session opened is kept by the save
    run(repo, "remote", "add", "new", "n.git");
    RepoId id = obtainRepoId(origin, r);
    assertEquals("n.git", get(repo.resolve(".git/config"), "remote.new.url"));
    // The id is eight lowercase hex digits.
    assertTrue(id.toString().matches("[0-9a-f]{8}"));
    // Asking again returns the same id, find returns it without creating one, and it is stored as
    // the origin remote's id.
    assertEquals(id, obtainRepoId(origin, r));
    assertEquals(id, findRepoId(origin, r));
    assertEquals(id.toString(), read().getOriginRemote().getId());
  }
}
