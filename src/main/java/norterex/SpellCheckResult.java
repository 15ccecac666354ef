package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A misspelled word at its offset in the text, with the dictionary words nearest to it (looked up
 * when first asked for).
 */
public final class SpellCheckResult {
  private final String word;
  /**
   * A char index into the text that was checked.
   */
  private final int offset;
  private final SpellChecker checker;
  private List<String> suggestions;

  public SpellCheckResult(@NotNull String word, int offset, @NotNull SpellChecker checker) {
    this.word = word;
    this.offset = offset;
    this.checker = checker;
  }

  @NotNull
  public String getWord() {
    return word;
  }

  public int getOffset() {
    return offset;
  }

  @NotNull
  public List<String> getSuggestions() {
    if (suggestions == null) {
      // The first call scans the whole dictionary; later calls reuse the list.
      suggestions = checker.suggest(word);
    }
    return suggestions;
  }
}
