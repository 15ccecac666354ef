package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * The language of the UI texts: English, or Chinese once switched on.
 */
public final class Localization {
  /**
   * volatile, so a switch made on one thread is seen at once by the others.
   */
  private static volatile boolean chinese;

  private Localization() {
  }

  public static boolean isChinese() {
    return chinese;
  }

  public static void setChinese(boolean chinese) {
    Localization.chinese = chinese;
  }

  @NotNull
  public static String localize(@NotNull String english, @NotNull String chinese) {
    // Chooses per call, so texts follow a switch made later.
    return isChinese() ? chinese : english;
  }

  @NotNull
  public static String translate(@NotNull String text) {
    return Translations.translate(text);
  }
}
