package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * The debug switch, property debug.verbose: more detail in log output.
 */
public final class Flags {
  private static final Flags INSTANCE = new Flags();

  private Flags() {
  }

  @NotNull
  public static Flags get() {
    return INSTANCE;
  }

  public boolean isEnabled() {
    // The property is read on every call, so a change takes effect at once.
    return PropertyLookup.getBoolean("debug.verbose", false);
  }
}
