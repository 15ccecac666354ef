package norterex;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;

/**
 * The words that a SuggestionPopup offers.
 */
public abstract class SuggestionProvider {
  /**
   * Ties in case-insensitive order fall back to natural order, so "Main" comes before "main" and
   * neither counts as equal.
   */
  private static final Comparator<String> ORDER = String.CASE_INSENSITIVE_ORDER.thenComparing(Comparator.naturalOrder());

  /**
   * The words (String) to offer for the filter, in their order.
   */
  @NotNull
  public abstract List suggest(@NotNull Predicate filter);

  /**
   * Adds the words of the paths (PathResolver) that the filter accepts: each path's parts between
   * '/' and '.', and with withPath the whole path too.
   */
  protected static void collectMatching(@NotNull Set paths, @NotNull Predicate filter, boolean withPath, @NotNull HashSet<String> words) {
    for (Object resolver : paths) {
      // paths must hold only PathResolver elements, or this cast throws ClassCastException.
      String path = ((PathResolver)resolver).getPath();
      // Splits at '/' and '.': "src/Main.java" gives src, Main and java.
      for (Object part : StringUtils.split(path, "/.", false)) {
        // Empty parts, from "//" or a leading '.', are skipped before the filter sees them.
        if (!((String)part).isEmpty() && filter.test(part)) {
          // The set drops words repeated across paths.
          words.add((String)part);
        }
      }
      if (withPath && filter.test(path)) {
        words.add(path);
      }
    }
  }

  protected static void collectAll(@NotNull Set paths, boolean withPath, @NotNull HashSet<String> words) {
    // Takes every part and, with withPath, every whole path.
    collectMatching(paths, word -> true, withPath, words);
  }

  /**
   * The words sorted, ignoring case first.
   */
  @NotNull
  protected static List toList(@NotNull HashSet<String> words) {
    // Sorted by ORDER, so case-insensitive order comes first.
    return ListUtils.sorted(words, ORDER);
  }
}
