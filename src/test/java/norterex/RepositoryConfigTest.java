/*
 * Tests RepositoryConfig over a repository's .git/config and a global file, which init writes at
 * .git/global and hands over through ConfigOptions. The tests cover reading values across both
 * scopes, saving to either file, resolving the pull mode, converting a legacy norterex.config into
 * the local file once, failures on unreadable files, and tag overwrite policies. Each test reopens
 * the config after git or file changes so that it reads them.
 */
package norterex;

import static norterex.Git.*;
import static norterex.PullMode.*;
import static norterex.RefName.*;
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
    run(repo, "init", "-q");
    local = repo.resolve(".git/config");
    global = repo.resolve(".git/global");
    // The global file sets user G, eol crlf, autocrlf input, gpgsign true and a norterex fetch
    // prune of true.
    Files.writeString(global, "[user]\n name = G\n[core]\n eol = crlf\n autocrlf = input\n[commit]\n gpgsign = true\n[norterex \"fetch\"]\n prune = true\n");
  }

  private RepositoryConfig open() throws Exception {
    return RepositoryConfig.open(repo, new ConfigOptions(global));
  }

  private void set(String key, String value) throws Exception {
    run(repo, "config", key, value);
  }

  @Test
  void valuesAcrossScopes() throws Exception {
    // The modification time is set to zero so a later check can tell whether the global file was
    // rewritten.
    FileTime time = FileTime.fromMillis(0);
    Files.setLastModifiedTime(global, time);
    set("pull.rebase", "preserve");
    RepositoryConfig config = open();
    assertEquals("G crlf INPUT true", config.getValue(NAME) + " " + config.getEol() + " " + config.getAutoCrlf() + " " + config.getWarning("w"));
    // With false as the last argument the values go to the local file, as the check after save
    // shows.
    config.setValue(NAME, "L", false);
    config.setBoolean(SIGN, false, false);
    config.setRebaseFinishRef(ofBranch("t"));
    // true does not replace preserve
    config.setPullRebaseAt(true, ConfigScope.LOCAL);
    config.save();
    assertEquals("L false preserve", get(local, "user.name") + " " + get(local, "commit.gpgsign") + " " + get(local, "pull.rebase"));
    config = open();
    assertEquals(ofBranch("t"), config.getRebaseFinishRef());
    // a value equal to the global one drops the local override; the global file is not written
    config.setValue(NAME, "G", false);
    config.save();
    assertNull(get(local, "user.name"));
    assertEquals(time, Files.getLastModifiedTime(global));
    // gpgsign true equals the global value, so its local override is dropped; name B with true is
    // written to the global file.
    config.setBoolean(SIGN, true, false);
    config.setValue(NAME, "B", true);
    config.save();
    assertNull(get(local, "commit.gpgsign"));
    assertEquals("B true", get(global, "user.name") + " " + get(global, "commit.gpgsign"));
    config = open();
    // The prune value is read from the global [norterex "fetch"] section.
    assertEquals("B true", config.getGlobalValue(NAME) + " " + config.getGlobalValue(ConfigKey.FETCH_PRUNE));
  }

  @Test
  void pullMode() throws Exception {
    RefName main = ofBranch("main");
    RefName local = ofBranch("dev");
    RefName remote = remoteBranch("origin", "main");
    // With nothing set the mode is a merge with commit.
    assertEquals(MERGE_COMMIT, open().resolvePullModeOrDefault(main, remote));
    // A global pull.rebase of merges resolves to rebase.
    Files.writeString(global, "[pull]\n rebase = merges\n");
    assertEquals(REBASE, open().resolvePullMode(main, remote));
    set("branch.autosetuprebase", "local");
    assertEquals(REBASE, open().resolvePullMode(main, local));
    // an autosetuprebase that does not apply gives the fetch mode, not the global pull.rebase
    assertEquals(MERGE, open().resolvePullMode(main, remote));
    set("norterex.fetch.merge-nocommit", "false");
    set("branch.autosetuprebase", "remote");
    // After merge-nocommit is set to false, a branch that autosetuprebase does not cover gets a
    // merge with commit instead of the plain merge seen before.
    assertEquals(REBASE, open().resolvePullMode(main, remote));
    assertEquals(MERGE_COMMIT, open().resolvePullMode(main, local));
    set("pull.rebase", "false");
    assertEquals(MERGE_COMMIT, open().resolvePullMode(main, remote));
    set("branch.main.rebase", "true");
    assertEquals(REBASE, open().resolvePullMode(main, remote));
    run(repo, "config", "--unset", "norterex.fetch.merge-nocommit");
    set("norterex.fetch.pull", "rebase");
    // With merge-nocommit unset, a fetch.pull of rebase still gives a merge with commit as the
    // fetch mode.
    assertEquals(MERGE_COMMIT, open().getFetchMode());
  }

  @Test
  void legacyFileIsConvertedOnce() throws Exception {
    Path legacy = repo.resolve(".git/norterex.config");
    // The legacy file holds fetch settings and a log section.
    Files.writeString(legacy, "[fetch]\n pull = rebase\n prune = false\n tags = false\n[log \"s\"]\n x = 1\n");
    open();
    // Only pull and tags are carried into the local file.
    assertEquals("rebase null false null", get(local, "norterex.fetch.pull") + " " + get(local, "norterex.fetch.prune") + " "
      + get(local, "norterex.fetch.tags") + " " + get(local, "norterex.log.s.x"));
    // Reopening after pull is unset does not write it back, so the conversion runs only once.
    run(repo, "config", "--unset", "norterex.fetch.pull");
    String before = Files.readString(local);
    open();
    assertEquals(before, Files.readString(local));
    // a norterex section that is there already is kept as it is
    Files.writeString(legacy, "[fetch]\n pull = merge\n");
    open();
    assertEquals(before, Files.readString(local));
    // The legacy file is marked as converted.
    assertEquals("true", get(legacy, "meta.converted"));
  }

  @Test
  void unreadableFiles() throws Exception {
    // A plain directory is rejected, and no .git is created in it.
    Path plain = Files.createDirectory(repo.resolve("plain"));
    assertThrows(ConfigException.class, () -> RepositoryConfig.open(plain, new ConfigOptions(global)));
    assertFalse(Files.exists(plain.resolve(".git")));
    // A broken local file makes opening fail.
    Files.writeString(local, "[broken");
    assertThrows(ConfigException.class, this::open);
    // a broken legacy file falls back to the global file, which is read before it
    Files.writeString(repo.resolve(".git/norterex.config"), "[broken");
    Files.delete(local);
    open().save();
    // Saving leaves the global user.name at G.
    assertEquals("G", get(global, "user.name"));
  }

  @Test
  void tagOverwritePolicies() {
    RefName b = ofBranch("main");
    // UNDECIDED gives null, ALWAYS_OVERWRITE true and NEVER_OVERWRITE false.
    assertEquals("null true false", TagOverwritePolicy.UNDECIDED.shallOverwriteTag(b) + " " + TagOverwritePolicy.ALWAYS_OVERWRITE.shallOverwriteTag(b)
      + " " + TagOverwritePolicy.NEVER_OVERWRITE.shallOverwriteTag(b));
  }
}
