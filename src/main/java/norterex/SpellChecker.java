package norterex;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * A word-list spell checker: a word is right when the dictionary holds it, ignoring case.
 */
public final class SpellChecker {
  private static final int MAX_DISTANCE = 2;
  private static final int MAX_SUGGESTIONS = 5;

  private final List<String> words;
  /**
   * Lower-cased with Locale.ROOT, so the check does not depend on the default locale.
   */
  private final Set<String> lowerCaseWords = new HashSet<>();

  public SpellChecker(@NotNull List<String> words) {
    // Kept as given for suggest; words differing only in case are one entry in lowerCaseWords.
    this.words = words;
    for (String word : words) {
      lowerCaseWords.add(word.toLowerCase(Locale.ROOT));
    }
  }

  /**
   * Reads a dictionary file of one word a line, such as /usr/share/dict/words.
   */
  @NotNull
  public static SpellChecker load(@NotNull Path file) throws IOException {
    List<String> words = new ArrayList<>();
    for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
      if (!line.isBlank()) {
        // Each line is trimmed and blank lines are skipped; the file is read as UTF-8.
        words.add(line.trim());
      }
    }
    return new SpellChecker(words);
  }

  public boolean isCorrect(@NotNull String word) {
    return lowerCaseWords.contains(word.toLowerCase(Locale.ROOT));
  }

  /**
   * The dictionary words nearest to the word (at most two letters changed, added, dropped or
   * swapped), nearest first.
   */
  @NotNull
  public List<String> suggest(@NotNull String word) {
    String lowerCase = word.toLowerCase(Locale.ROOT);
    List<String> found = new ArrayList<>();
    Map<String, Integer> distances = new HashMap<>();
    for (String candidate : words) {
      // A length difference above two already means more than two edits, so the costly distance is
      // skipped.
      if (Math.abs(candidate.length() - word.length()) > MAX_DISTANCE) {
        continue;
      }
      int distance = distance(lowerCase, candidate.toLowerCase(Locale.ROOT));
      // putIfAbsent keeps one entry per exact spelling; "Paris" and "paris" both stay, as the
      // candidate's case is kept.
      if (distance <= MAX_DISTANCE && distances.putIfAbsent(candidate, distance) == null) {
        found.add(candidate);
      }
    }
    // List.sort is stable, so words at the same distance keep their dictionary order.
    found.sort(Comparator.comparingInt(distances::get));
    // Copies the first five so the result is no view into found.
    return new ArrayList<>(found.subList(0, Math.min(MAX_SUGGESTIONS, found.size())));
  }

  /**
   * Edit distance where swapping two neighbouring letters counts as one edit.
   */
  private static int distance(String a, String b) {
    // d[i][j] is the distance between the first i chars of a and the first j chars of b.
    int[][] d = new int[a.length() + 1][b.length() + 1];
    for (int i = 0; i <= a.length(); i++) {
      for (int j = 0; j <= b.length(); j++) {
        if (i == 0 || j == 0) {
          // One prefix is empty, so only i + j insertions or deletions remain.
          d[i][j] = i + j;
          continue;
        }
        int cost = a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1;
        d[i][j] = Math.min(Math.min(d[i][j - 1] + 1, d[i - 1][j] + 1), d[i - 1][j - 1] + cost);
        if (i > 1 && j > 1 && a.charAt(i - 1) == b.charAt(j - 2) && a.charAt(i - 2) == b.charAt(j - 1)) {
          // Swapping two neighbours costs one edit: "form" to "from" gives 1, not 2.
          d[i][j] = Math.min(d[i][j], d[i - 2][j - 2] + 1);
        }
      }
    }
    return d[a.length()][b.length()];
  }
}
