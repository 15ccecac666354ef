package norterex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs the git command line in a directory, without the user's or the system's config.
 */
final class Git {
  static String run(Path dir, String... args) throws Exception {
    String out = exec(dir, args);
    assertEquals('0', out.charAt(0), out);
    return out.substring(1).trim();
  }

  /**
   * The value of key in a config file, or null.
   */
  static String get(Path file, String key) throws Exception {
    String out = exec(file.getParent(), "config", "--file", file.toString(), "--get", key);
    return out.charAt(0) == '0' ? out.substring(1).trim() : null;
  }

  private static String exec(Path dir, String... args) throws Exception {
    List<String> command = new ArrayList<>(List.of("git", "-C", dir.toString(), "-c", "user.name=T", "-c", "user.email=t@t", "-c", "init.defaultBranch=main"));
    command.addAll(Arrays.asList(args));
    ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
    builder.environment().put("GIT_CONFIG_GLOBAL", "/dev/null");
    builder.environment().put("GIT_CONFIG_NOSYSTEM", "1");
    Process process = builder.start();
    String out = new String(process.getInputStream().readAllBytes());
    return process.waitFor() + out;
  }
}
