package norterex;

import java.io.IOException;
import java.nio.file.Paths;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The user's preferences, kept in the settings: the dictionary file of the spell checker.
 */
public final class Preferences {
  public static final String DICTIONARY = "spellCheck.dictionary";

  private final Settings settings;

  public Preferences(@NotNull Settings settings) {
    this.settings = settings;
  }

  /**
   * A checker over the dictionary that the settings name; null when none is named or it can't be
   * read.
   */
  @Nullable
  public SpellChecker supplySpellCheck() {
    String dictionary = settings.getString(DICTIONARY);
    if (StringUtils.isBlank(dictionary)) {
      return null;
    }
    try {
      return SpellChecker.load(Paths.get(dictionary));
    }
    catch (IOException | RuntimeException e) {
      LogFactory.getLog("norterex.spellCheck").warn("Can't read dictionary " + dictionary + ": " + e);
      return null;
    }
  }
}
