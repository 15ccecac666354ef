/*
 * Tells the running system by the prefix of the lower-cased os.name, read once; a missing property
 * makes every check false.
 */
package norterex;

import java.util.Locale;

public final class OperatingSystem {
  private static final String NAME = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);

  private OperatingSystem() {
  }

  public static boolean isWindows() {
    return NAME.startsWith("windows");
  }

  public static boolean isMacOs() {
    return NAME.startsWith("mac");
  }

  public static boolean isLinux() {
    return NAME.startsWith("linux");
  }
}
