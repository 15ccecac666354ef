/*
 * Renders a string for debug output so that invisible characters can be seen: it is quoted,
 * escapes are added, and the length of the input is appended.
 */
package norterex;

import org.jetbrains.annotations.Nullable;

public final class DebugFormat {
  private DebugFormat() {
  }

  /**
   * The text quoted with its control characters escaped and its length, e.g. "a\n" (2 chars).
   */
  public static String format(@Nullable String text) {
    // A null argument gives the bare word null, which can be told apart from the text "null"
    // because that text comes out quoted.
    if (text == null) {
      return "null";
    }
    StringBuilder builder = new StringBuilder("\"");
    for (char c : text.toCharArray()) {
      switch (c) {
        case '\n' -> builder.append("\\n");
        case '\r' -> builder.append("\\r");
        case '\t' -> builder.append("\\t");
        case '"', '\\' -> builder.append('\\').append(c);
        // Any other character below space becomes a backslash, u and four hex digits; for example,
        // char 27 gives u001b after the backslash.
        default -> builder.append(c < ' ' ? String.format("\\u%04x", (int)c) : String.valueOf(c));
      }
    }
    // The length counts the UTF-16 chars of the input, not of the escaped output.
    return builder.append("\" (").append(text.length()).append(" chars)").toString();
  }
}
