package norterex;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * The git command line, without the user's or the system's config, its commits all made at one time.
 */
final class Git {
  static String run(Path dir, String... args) throws Exception {
    String out = get(dir, args);
    // run is for commands that must succeed; the assert fires only with assertions enabled.
    assert out != null : List.of(args);
    return out;
  }

  // the value of key in a config file, or null
  static String get(Path file, String key) throws Exception {
    return get(file.getParent(), "config", "--file", file.toString(), key);
  }

  private static String get(Path dir, String... args) throws Exception {
    // Fixed name, email and default branch, so commits work without user config and a new
    // repository starts on main.
    List<String> command = new ArrayList<>(List.of("git", "-C", dir.toString(), "-c", "user.name=T", "-c", "user.email=t@t", "-c", "init.defaultBranch=main"));
    command.addAll(List.of(args));
    ProcessBuilder builder = new ProcessBuilder(command);
    builder.environment().put("GIT_CONFIG_GLOBAL", "/dev/null");
    builder.environment().put("GIT_CONFIG_NOSYSTEM", "1");
    // A fixed committer date also makes commit ids repeat from run to run.
    builder.environment().put("GIT_COMMITTER_DATE", "1700000000 +0000"); // so the log's order does not hang on the clock
    Process process = builder.start();
    String out = new String(process.getInputStream().readAllBytes()).trim();
    // A non-zero exit gives null, so get also tests whether a config key exists.
    return process.waitFor() == 0 ? out : null;
  }
}
