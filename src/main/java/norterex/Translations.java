package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * UI text translation. No translation tables ship, so each text stands as written.
 */
public final class Translations {
  private Translations() {
  }

  @NotNull
  public static String translate(@NotNull String text) {
    // The input is returned unchanged, the same instance.
    return text;
  }
}
