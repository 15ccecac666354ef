package norterex;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RepositoryConfigTest {
  private static final ConfigKey NAME = new ConfigKey("user", null, "name", false);
  private static final ConfigKey SIGN = new ConfigKey("commit", null, "gpgsign", false);

  @TempDir
  Path repo;
  Path local;
  Path global;

  @BeforeEach
  void init() throws Exception {
    Git.run(repo, "init", "-q");
    local = repo.resolve(".git/config");
    global = repo.resolve(".git/global");
    Files.writeString(global, "[user]\n name = G\n[core]\n eol = crlf\n autocrlf = input\n[commit]\n gpgsign = true\n");
  }

  private RepositoryConfig open() throws Exception {
    return RepositoryConfig.open(repo, new ConfigOptions(global));
  }

  private void set(String key, String value) throws Exception {
    Git.run(repo, "config", key, value);
  }

  @Test
  void valuesAcrossScopes() throws Exception {
    FileTime time = FileTime.fromMillis(0);
    Files.setLastModifiedTime(global, time);
    RepositoryConfig config = open();
    assertEquals("G", config.getValue(NAME));
    assertEquals("crlf", config.getEol());
    assertEquals(AutoCrlf.INPUT, config.getAutoCrlf());
    config.setValue(NAME, "L", false);
    config.setBoolean(SIGN, false, false);
    config.save();
    assertEquals("L", Git.get(local, "user.name"));
    assertEquals("false", Git.get(local, "commit.gpgsign"));
    // a value equal to the global one drops the local override; the global file is not written
    config.setValue(NAME, "G", false);
    config.save();
    assertNull(Git.get(local, "user.name"));
    assertEquals(time, Files.getLastModifiedTime(global));
    config.setBoolean(SIGN, true, false);
    config.save();
    assertNull(Git.get(local, "commit.gpgsign"));

    config.setValue(NAME, "B", true);
    config.setBoolean(SIGN, false, true);
    config.save();
    assertEquals("B", Git.get(global, "user.name"));
    assertEquals("false", Git.get(global, "commit.gpgsign"));
    assertEquals("B", open().getGlobalValue(NAME));
    assertFalse(open().getBoolean(SIGN));
  }

  @Test
  void otherSettings() throws Exception {
    set("pull.rebase", "preserve");
    RepositoryConfig config = open();
    assertTrue(config.getWarning("w"));
    config.setWarning("w", false);
    config.setRebaseFinishRef(RefName.ofBranch("t"));
    config.setBranchRebase(RefName.ofBranch("main"), true);
    config.setPullRebaseAt(true, ConfigScope.LOCAL);
    config.setPullRebaseAt(false, ConfigScope.GLOBAL);
    config.save();
    assertEquals("preserve", Git.get(local, "pull.rebase"));
    assertEquals("false", Git.get(global, "pull.rebase"));
    assertEquals("refs/heads/t", Git.get(local, "norterex.rebase.finish-ref"));
    assertEquals("true", Git.get(local, "branch.main.rebase"));
    config = open();
    assertFalse(config.getWarning("w"));
    assertEquals(RefName.ofBranch("t"), config.getRebaseFinishRef());
    config.setPullRebase(true);
    config.save();
    assertEquals("true", Git.get(local, "pull.rebase"));
  }

  @Test
  void pullMode() throws Exception {
    RefName main = RefName.ofBranch("main");
    RefName local = RefName.ofBranch("dev");
    RefName remote = RefName.remoteBranch("origin", "main");
    assertEquals(PullMode.MERGE_COMMIT, open().resolvePullModeOrDefault(main, remote));
    Files.writeString(global, "[pull]\n rebase = merges\n");
    assertEquals(PullMode.REBASE, open().resolvePullMode(main, remote));
    set("branch.autosetuprebase", "local");
    assertEquals(PullMode.REBASE, open().resolvePullMode(main, local));
    // an autosetuprebase that does not apply gives the fetch mode, not the global pull.rebase
    assertEquals(PullMode.MERGE, open().resolvePullMode(main, remote));
    set("norterex.fetch.merge-nocommit", "false");
    set("branch.autosetuprebase", "true");
    assertEquals(PullMode.REBASE, open().resolvePullMode(main, remote));
    assertEquals(PullMode.MERGE_COMMIT, open().resolvePullMode(main, local));
    set("pull.rebase", "false");
    assertEquals(PullMode.MERGE_COMMIT, open().resolvePullMode(main, remote));
    set("branch.main.rebase", "true");
    assertEquals(PullMode.REBASE, open().resolvePullMode(main, remote));
    Git.run(repo, "config", "--unset", "norterex.fetch.merge-nocommit");
    assertEquals(PullMode.MERGE, open().getFetchMode());
    set("norterex.fetch.pull", "rebase");
    assertEquals(PullMode.MERGE_COMMIT, open().getFetchMode());
  }

  @Test
  void legacyFileIsConvertedOnce() throws Exception {
    Path legacy = repo.resolve(".git/norterex.config");
    Files.writeString(legacy, "[fetch]\n pull = rebase\n prune = false\n tags = false\n[log \"s\"]\n x = 1\n");
    open();
    assertEquals("rebase", Git.get(local, "norterex.fetch.pull"));
    assertNull(Git.get(local, "norterex.fetch.prune"));
    assertEquals("false", Git.get(local, "norterex.fetch.tags"));
    assertNull(Git.get(local, "norterex.log.s.x"));
    assertEquals("true", Git.get(legacy, "meta.converted"));
    Git.run(repo, "config", "--unset", "norterex.fetch.pull");
    String before = Files.readString(local);
    open();
    assertEquals(before, Files.readString(local));
    // a norterex section that is there already is kept as it is
    Files.writeString(legacy, "[fetch]\n pull = merge\n");
    open();
    assertEquals(before, Files.readString(local));
    assertEquals("true", Git.get(legacy, "meta.converted"));
  }

  @Test
  void tagOverwritePolicies() {
    RefName branch = RefName.ofBranch("main");
    assertNull(TagOverwritePolicy.UNDECIDED.shallOverwriteTag(branch));
    assertTrue(TagOverwritePolicy.ALWAYS_OVERWRITE.shallOverwriteTag(branch));
    assertFalse(TagOverwritePolicy.NEVER_OVERWRITE.shallOverwriteTag(branch));
  }
}
