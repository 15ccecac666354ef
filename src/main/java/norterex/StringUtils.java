package norterex;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StringUtils {
  StringUtils() {
  }

  public static boolean isEmpty(@Nullable String s) {
    return s == null || s.isEmpty();
  }

  public static boolean isBlank(@Nullable String s) {
    // Blank means empty or only whitespace as Character.isWhitespace sees it.
    return s == null || s.isBlank();
  }

  /**
   * Splits at every character of delimiters; empty pieces are kept, and trim trims each piece.
   */
  @NotNull
  public static List split(@NotNull String s, @NotNull String delimiters, boolean trim) {
    List list = new ArrayList();
    int start = 0;
    // Runs one past the end so the last piece is added: "a/b.c" with "/." gives a, b, c, "a,"
    // gives "a" and "", and an empty s gives one empty piece.
    for (int i = 0; i <= s.length(); i++) {
      if (i == s.length() || delimiters.indexOf(s.charAt(i)) >= 0) {
        String piece = s.substring(start, i);
        list.add(trim ? piece.trim() : piece);
        start = i + 1;
      }
    }
    return list;
  }

  /**
   * A null text becomes the empty one; line separators "\r\n" and "\r" become "\n".
   */
  @NotNull
  public static String normalize(@Nullable String text) {
    // "\r\n" is replaced first; otherwise its two chars would become two newlines.
    return text != null ? text.replace("\r\n", "\n").replace('\r', '\n') : "";
  }

  /**
   * Removes every occurrence of the character.
   */
  public static String removeChar(@Nullable String text, char c) {
    // Returns the same String when c is absent, and null for null.
    return text == null || text.indexOf(c) < 0 ? text : text.replace(String.valueOf(c), "");
  }

  /**
   * Whether a surrogate pair starts at index, its low surrogate following at index + 1.
   */
  public static boolean isSurrogatePairAt(@NotNull String text, int index) {
    // The bounds test keeps both charAt calls in range; a negative index gives false.
    return index >= 0 && index + 1 < text.length()
      && Character.isHighSurrogate(text.charAt(index)) && Character.isLowSurrogate(text.charAt(index + 1));
  }
}
