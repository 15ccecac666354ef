package norterex;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

/**
 * Finds the misspelled words of a text.
 */
public class SpellCheckProvider {
  /**
   * Letter runs joined by inner apostrophes: "don't" is one word, and a leading or trailing
   * apostrophe is left out.
   */
  private static final Pattern WORD = Pattern.compile("\\p{L}+(?:'\\p{L}+)*");

  private final SpellChecker checker;

  public SpellCheckProvider(@NotNull SpellChecker checker) {
    this.checker = checker;
  }

  /**
   * A SpellCheckResult for each misspelled word of the text, in text order.
   */
  @NotNull
  public List findSuggestions(@NotNull String text) {
    List results = new ArrayList();
    Matcher matcher = WORD.matcher(text);
    while (matcher.find()) {
      if (!checker.isCorrect(matcher.group())) {
        // start() is a char offset into text, the same unit StyledText offsets use.
        results.add(new SpellCheckResult(matcher.group(), matcher.start(), checker));
      }
    }
    return results;
  }
}
