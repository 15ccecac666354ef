/*
 * Names the platforms and asks OperatingSystem whether this is macOS.
 */
package norterex;

public enum Platform {
  windows, osx, linux, other;

  public static boolean isMacOs() {
    return OperatingSystem.isMacOs();
  }
}
