package norterex;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RemoteConfigTest {
  private static final RefName MAIN = RefName.ofBranch("main");
  private static final RefName ORIGIN_MAIN = RefName.remoteBranch("origin", "main");
  private static final RefName ORIGIN_DEV = RefName.remoteBranch("origin", "dev");

  @TempDir
  Path tmp;
  Path repo;
  Context context;

  @BeforeEach
  void init() throws Exception {
    Git.run(tmp, "init", "-q", "src");
    Git.run(tmp.resolve("src"), "commit", "-q", "--allow-empty", "-m", "c");
    Git.run(tmp.resolve("src"), "branch", "dev");
    Git.run(tmp, "clone", "-q", "--bare", "src", "origin.git");
    Git.run(tmp, "clone", "-q", "origin.git", "repo");
    repo = tmp.resolve("repo");
    context = new Context(new ConfigOptions(tmp.resolve("global")));
    for (String line : new String[] {"branch.here.remote .", "branch.here.merge refs/heads/main", "branch.ghost.remote none",
      "branch.plain.merge refs/heads/dev", "branch.gone.remote origin", "branch.gone.merge refs/heads/gone",
      "remote.up.url ../upstream.git", "remote.up.pushurl ../push.git", "remote.up.fetch +refs/heads/*:refs/remotes/up/*",
      "remote.up.push refs/heads/main:refs/heads/prod", "remote.up.mirror true", "remote.up.norterexID abcd1234", "remote.bare.url x.git"}) {
      String[] kv = line.split(" ");
      Git.run(repo, "config", "--add", kv[0], kv[1]);
    }
  }

  @AfterEach
  void clear() {
    System.clearProperty("core.push.onlyToFirstMatchingTarget");
  }

  private RemoteConfig read() {
    return RemoteConfig.fromPath(repo, context);
  }

  private List targets(RemoteConfig config, RefName branch, boolean wildcard, boolean keys) {
    PushPlan plan = config.getPushTargets(branch, null, wildcard, keys);
    return plan != null ? plan.getTargets() : null;
  }

  @Test
  void remotesAndTracking() throws Exception {
    RemoteConfig config = read();
    RemoteEntry up = config.findRemoteForRepo(new RemoteName("up"));
    assertEquals(3, config.getRemoteEntries().size());
    assertEquals(HttpUrl.parse("../push.git"), up.getPushUrl());
    assertTrue(up.isMirror());
    assertEquals("abcd1234", up.getId());
    assertEquals(MAIN, config.getCurrentBranch());
    assertEquals(ORIGIN_MAIN, config.getUpstreamBranch(MAIN));
    assertTrue(config.findBranchEntry(RefName.ofBranch("here")).isDisabled());
    assertNull(config.findBranchEntry(RefName.ofBranch("ghost")));
    assertSame(config.getOriginRemote(), config.findBranchEntry(RefName.ofBranch("plain")).getRemote());
    assertEquals(ORIGIN_DEV, config.getUpstreamBranch(RefName.ofBranch("plain")));
    assertNull(config.getUpstreamBranch(RefName.ofBranch("gone")));
    // origin/HEAD points to origin/main
    assertEquals(ORIGIN_MAIN, config.getUpstreamBranch(RefName.remoteBranch("origin", "HEAD")));
    assertNotNull(config.findTrackedBranch(ORIGIN_DEV));
    assertTrue(config.hasRemoteRef(ORIGIN_DEV));
    assertFalse(config.hasRemoteRef(RefName.remoteBranch("origin", "gone")));
    assertEquals(3, config.getEntriesFor(config.getOriginRemote()).size());
    assertSame(config.getOriginRemote(), RemoteConfig.findEntryByUrl(config.getOriginRemote().getUrl(), config));
    TrackingRemote tracking = config.findRemoteRef("origin");
    assertEquals(3, config.getEntriesFor(tracking).size());

    Git.run(repo, "checkout", "-q", "--detach");
    assertNull(read().getCurrentBranch());
    assertTrue(RemoteConfig.fromPath(tmp.resolve("origin.git"), context).getRemoteRefs().isEmpty());
    assertTrue(RemoteConfig.fromPath(tmp.resolve("none"), context).getRemoteEntries().isEmpty());
  }

  @Test
  void pushTargets() throws Exception {
    RefName url = RefName.remoteBranch("origin", "main");
    assertEquals(List.of(ORIGIN_MAIN), targets(read(), MAIN, false, true));
    assertEquals(List.of(url), targets(read(), MAIN, false, false));
    assertNull(targets(read(), RefName.ofBranch("here"), false, true));
    assertNull(targets(read(), RefName.ofBranch("solo"), false, true));
    assertEquals(RefName.remoteBranch("upstream", "solo"), read().getRemoteBranch(RefName.ofBranch("solo"), new RemoteName("up"), false));

    Git.run(repo, "config", "remote.pushDefault", "up");
    Git.run(repo, "config", "--add", "remote.up.push", "refs/heads/*:refs/heads/*");
    assertEquals(List.of(RefName.parse("refs/heads/prod"), MAIN, RefName.parse("refs/heads/*")), targets(read(), MAIN, true, true));
    assertEquals(List.of(RefName.remoteBranch("upstream", "prod"), RefName.remoteBranch("upstream", "main")), targets(read(), MAIN, false, false));
    System.setProperty("core.push.onlyToFirstMatchingTarget", "true");
    assertEquals(List.of(RefName.parse("refs/heads/prod")), targets(read(), MAIN, true, true));
    Git.run(repo, "config", "branch.main.pushRemote", "origin");
    Git.run(repo, "config", "push.default", "current");
    assertEquals(List.of(MAIN), targets(read(), MAIN, true, true));

    assertEquals(RefName.parse("refs/heads/dev"), read().mapToServerRef(ORIGIN_DEV));
    assertThrows(ScanException.class, () -> read().mapToServerRef(RefName.remoteBranch("none", "x")));
    assertThrows(ScanException.class, () -> read().mapToServerRef(RefName.remoteBranch("bare", "x")));
  }

  @Test
  void setUpstream() throws Exception {
    Repo r = new Repo(RepoSession.open(repo, context.getSettings()));
    RepoAccess access = new RepoAccess(r, context);
    List<String> warnings = new ArrayList<>();
    Messages messages = warnings::add;
    Path file = repo.resolve(".git/config");
    RemoteConfig.setUpstream(RefName.ofBranch("a"), ORIGIN_DEV, messages, access);
    RemoteConfig.setUpstream(RefName.ofBranch("b"), MAIN, messages, access);
    RemoteConfig.setUpstream(RefName.ofBranch("c"), RefName.remoteBranch("origin", "x"), messages, access);
    RemoteConfig.setUpstream(MAIN, null, messages, access);
    assertEquals("origin", Git.get(file, "branch.a.remote"));
    assertEquals("refs/heads/dev", Git.get(file, "branch.a.merge"));
    assertEquals(".", Git.get(file, "branch.b.remote"));
    assertEquals("refs/heads/main", Git.get(file, "branch.b.merge"));
    assertNull(Git.get(file, "branch.c.remote"));
    assertEquals(1, warnings.size());
    assertNull(Git.get(file, "branch.main.merge"));
    assertEquals(ORIGIN_DEV, RemoteConfig.mapToRemoteRef(RefName.ofBranch("a"), access));

    RefName head = RefName.remoteBranch("origin", "HEAD");
    RemoteConfig.setUpstream(head, ORIGIN_DEV, messages, access);
    assertEquals(ORIGIN_DEV.getFullName(), Git.run(repo, "symbolic-ref", head.getFullName()));
    RemoteConfig.setUpstream(head, null, messages, access);
    assertEquals("", Git.run(repo, "for-each-ref", head.getFullName()));
    assertTrue(read().hasRemoteRef(ORIGIN_DEV));
  }

  @Test
  void remoteIds() throws Exception {
    Repo r = new Repo(RepoSession.open(repo, context.getSettings()));
    RepoId id = RemoteConfig.obtainRepoId(new RemoteName("origin"), r);
    assertEquals(8, id.toString().length());
    assertEquals(id.toString(), Git.get(repo.resolve(".git/config"), "remote.origin.norterexid"));
    assertEquals(id, RemoteConfig.obtainRepoId(new RemoteName("origin"), r));
    assertEquals(id, RemoteConfig.findRepoId(new RemoteName("origin"), new Repo(RepoSession.open(repo, context.getSettings()))));
    assertEquals(id.toString(), read().getOriginRemote().getId());
  }
}
