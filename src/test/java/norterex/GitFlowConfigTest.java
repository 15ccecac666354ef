/*
 * Tests reading, saving and removing git-flow settings in a real repository, classifying branches
 * against DEFAULT and MASTER_ONLY, choosing the matching remote, and initialization through
 * GitFlowModelProvider. It covers both legacy mode and the mode that setUseAvhConfig switches on.
 * Before each test git creates a repository with one empty commit on master, and the Context takes
 * its global config from a separate path in the same temporary directory. The switch is static, so
 * it is set back to legacy after every test.
 */
package norterex;

import static norterex.BranchRef.*;
import static norterex.Git.*;
import static norterex.GitFlowConfig.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GitFlowConfigTest {
  /**
   * Config text for a .git/.gitflow file: develop is renamed dev, the prefixes are single letters,
   * and the version tag prefix is empty.
   */
  private static final String DOT_FILE = "[gitflow \"branch\"]\nmaster = master\ndevelop = dev\n"
    + "[gitflow \"prefix\"]\nfeature = f/\nrelease = r/\nhotfix = h/\nsupport = s/\nversiontag = \n";

  @TempDir
  Path tmp;
  Path repo;
  Path file;
  Context context;

  @BeforeEach
  void init() throws Exception {
    // The repository's branch is named master so that DEFAULT's branch names apply to it.
    run(tmp, "init", "-q", "-b", "master", "repo");
    repo = tmp.resolve("repo");
    file = repo.resolve(".git/config");
    run(repo, "commit", "-q", "--allow-empty", "-m", "c");
    context = new Context(new ConfigOptions(tmp.resolve("global")));
  }

  @AfterEach
  void legacy() {
    setUseAvhConfig(false);
  }

  private RepoSession open() {
    return RepoSession.open(repo, context.getSettings());
  }

  /**
   * pairs alternates config key and value, and each pair becomes one git config call.
   */
  private void config(String... pairs) throws Exception {
    for (int i = 0; i < pairs.length; i += 2) {
      run(repo, "config", pairs[i], pairs[i + 1]);
    }
  }

  @Test
  void reads() throws Exception {
    // With no gitflow keys, requireFrom throws a ScanException that carries details, instead of
    // returning a config.
    ScanException e = assertThrows(ScanException.class, () -> requireFrom(open(), context));
    assertEquals("Git-Flow is not configured anymore.", e.getMessage());
    assertNotNull(e.getDetails());

    // Only develop and the feature prefix are set, so the master name reads empty and the config
    // counts as incomplete. The per-branch key gives f/x the base master, and with no remote set
    // getRemote names origin.
    config("gitflow.branch.develop", "dev", "gitflow.prefix.feature", "f/", "gitflow.branch.f/x.base", "master");
    GitFlowConfig config = requireFrom(open(), context);
    assertEquals("dev", config.getDevelopBranch());
    assertEquals("", config.getMasterBranch());
    assertTrue(config.isIncomplete());
    assertEquals("origin", config.getRemote().getName());
    assertEquals(create("master"), config.getBaseBranch(create("f/x"), true));
    // Once the switch is on, read finds no config in the same git settings.
    setUseAvhConfig(true);
    assertNull(read(open(), context));

    // In that mode settings come from .git/.gitflow, which DOT_FILE fills completely.
    Files.writeString(repo.resolve(".git/.gitflow"), DOT_FILE);
    config = readFromDotFile(open(), context);
    assertFalse(config.isIncomplete());
    assertEquals("h/", config.getHotfixPrefix());
  }

  @Test
  void classifiesBranches() {
    // A local develop counts as develop with false, origin/develop doesn't, and origin/master
    // counts as master with true. MASTER_ONLY doesn't treat an empty name as master.
    assertTrue(DEFAULT.isDevelopBranch(create("develop"), false));
    assertFalse(DEFAULT.isDevelopBranch(createRemote("origin", "develop"), false));
    assertTrue(DEFAULT.isMasterBranch(createRemote("origin", "master"), true));
    assertFalse(MASTER_ONLY.isMasterBranch(create(""), true));
    // Feature detection looks at the name after the remote: origin/feature/x is a feature branch,
    // but branch x on a remote named feature is not.
    assertTrue(DEFAULT.isFeatureBranch(createRemote("origin", "feature/x")));
    assertFalse(DEFAULT.isFeatureBranch(createRemote("feature", "x")));
    assertFalse(MASTER_ONLY.isReleaseBranch(create("x")));
    assertTrue(DEFAULT.isSupportBranch(create("support/x")));
    // A hotfix branch bases on master's ref, while release with true and support with false have
    // no base.
    assertEquals(DEFAULT.getMasterBranchRef(), DEFAULT.getBaseBranch(create("hotfix/x"), false));
    assertNull(DEFAULT.getBaseBranch(create("release/x"), true));
    assertNull(DEFAULT.getBaseBranch(create("support/x"), false));
    // A remote branch counts as configured for origin but not for up.
    assertTrue(isConfiguredRemoteBranch(createRemote("origin", "x"), DEFAULT));
    assertFalse(isConfiguredRemoteBranch(createRemote("up", "x"), DEFAULT));
    assertFalse(isNotOnGitFlowBranch(new BranchState(create("master"), DEFAULT)));
    assertTrue(isNotOnGitFlowBranch(new BranchState(create("develop"), DEFAULT)));
  }

  @Test
  void savesAndRemoves() throws Exception {
    // Saving a config with develop dev and remote up writes both keys. Saving DEFAULT afterwards
    // writes the default feature/ prefix and drops gitflow.origin.
    save(create("dev", "main", "f/", "r/", "h/", "s/", "v", "up"), open(), context);
    assertEquals("dev", get(file, "gitflow.branch.develop"));
    assertEquals("up", get(file, "gitflow.origin"));
    save(DEFAULT, open(), context);
    assertEquals("feature/", get(file, "gitflow.prefix.feature"));
    assertNull(get(file, "gitflow.origin"));

    // removeConfig also clears per-branch base keys and the hooks path, leaving no gitflow text at
    // all in the file.
    config("gitflow.branch.f/x.base", "master", "gitflow.path.hooks", "h");
    removeConfig(open(), context);
    assertFalse(Files.readString(file).contains("gitflow"));
  }

  @Test
  void matchesRemote() throws Exception {
    // Two remotes, origin and up, with develop tracking up and master tracking origin. Each listed
    // remote-tracking ref is then created at HEAD.
    config("remote.origin.url", "o.git", "remote.origin.fetch", "+refs/heads/*:refs/remotes/origin/*",
      "remote.up.url", "u.git", "remote.up.fetch", "+refs/heads/*:refs/remotes/up/*",
      "branch.develop.remote", "up", "branch.develop.merge", "refs/heads/develop",
      "branch.master.remote", "origin", "branch.master.merge", "refs/heads/master");
    for (String ref : new String[]{"up/develop", "up/master", "origin/master"}) {
      run(repo, "update-ref", "refs/remotes/" + ref, "HEAD");
    }
    // DEFAULT doesn't apply while develop and master track different remotes, and it applies once
    // both track up.
    assertFalse(isApplicableTo(DEFAULT, RemoteConfig.fromPath(repo, context)));
    config("branch.master.remote", "up");
    assertTrue(isApplicableTo(DEFAULT, RemoteConfig.fromPath(repo, context)));

    // With refs for up/develop, up/master and origin/master, up is the match. Adding
    // origin/develop makes origin the match.
    assertEquals("up", findMatchingRemote(RemoteConfig.fromPath(repo, context), DEFAULT, refs()).getName());
    run(repo, "update-ref", "refs/remotes/origin/develop", "HEAD");
    assertEquals("origin", findMatchingRemote(RemoteConfig.fromPath(repo, context), DEFAULT, refs()).getName());
  }

  /**
   * Collects the repository's refs into a RefFilter, passing one raw list for both list
   * parameters.
   */
  private RefFilter refs() throws Exception {
    List refs = new ArrayList();
    RefCollector.collect(null, refs, refs, open());
    return RefFilter.of(refs);
  }

  @Test
  void svnNeedsEnabling() throws Exception {
    // An svn-remote key makes both readers return null and makes save and removeConfig throw.
    Files.writeString(repo.resolve(".git/.gitflow"), DOT_FILE);
    config("gitflow.branch.develop", "dev", "svn-remote.svn.url", "x");
    assertNull(read(open(), context));
    assertNull(readFromDotFile(open(), context));
    assertThrows(ScanException.class, () -> save(DEFAULT, open(), context));
    assertThrows(ScanException.class, () -> removeConfig(open(), context));
  }

  @Test
  void initialisesFromDotFile() throws Exception {
    // In legacy mode apply writes no develop key.
    RepoSettings settings = new RepoSettings(open(), context);
    GitFlowModelProvider.apply(settings, new OperationMonitor());
    assertNull(get(file, "gitflow.branch.develop"));

    Files.writeString(repo.resolve(".git/.gitflow"), DOT_FILE);
    // With the switch on and DOT_FILE present, apply copies the settings into git config, points
    // the hooks path at the repository's .git/hooks, and creates dev at master's commit.
    setUseAvhConfig(true);
    GitFlowModelProvider.apply(settings, new OperationMonitor());
    assertEquals("dev", get(file, "gitflow.branch.develop"));
    assertEquals(repo.resolve(".git/hooks").toString(), get(file, "gitflow.path.hooks"));
    assertEquals(run(repo, "rev-parse", "master"), run(repo, "rev-parse", "refs/heads/dev"));

    // After master is renamed main, the master branch named in DOT_FILE is gone and apply throws
    // ScanException.
    run(repo, "branch", "-m", "master", "main");
    assertThrows(ScanException.class, () -> GitFlowModelProvider.apply(new RepoSettings(open(), context), new OperationMonitor()));
  }

  @Test
  void operationsFollowAvhSwitch() throws Exception {
    RepoSettings settings = new RepoSettings(open(), context);
    GitFlowModelProvider provider = new GitFlowModelProvider(DEFAULT, settings);
    // The switch starts in legacy mode, where the provider creates LegacyGitFlowOperations.
    assertTrue(GitFlowModelProvider.isLegacyMode());
    assertInstanceOf(LegacyGitFlowOperations.class, provider.createOperations());
    setUseAvhConfig(true);
    // With the switch on, init creates develop at master's commit and sets the hooks path. The
    // config read back then has DEFAULT's develop name.
    assertFalse(GitFlowModelProvider.isLegacyBaseHandling());
    provider.createOperations().init(new OperationMonitor());
    assertEquals(run(repo, "rev-parse", "master"), run(repo, "rev-parse", "refs/heads/develop"));
    assertEquals(repo.resolve(".git/hooks").toString(), get(file, "gitflow.path.hooks"));
    assertEquals(DEFAULT.getDevelopBranch(), requireFrom(open(), context).getDevelopBranch());
  }
}
