package norterex;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Cuts a text into words (letters, digits and '_'), runs of whitespace, single other characters
 * (a surrogate pair as one) and line endings (\n, \r\n, \r).
 */
public class Tokenizer {
  /**
   * Null when the text has more than maxTokens tokens.
   */
  @Nullable
  public TokenizeResult tokenize(@NotNull String text, int maxTokens) {
    // Each token holds one char or more, so at most text.length tokens exist, and at most
    // maxTokens are kept.
    int[] bounds = new int[Math.min(text.length(), maxTokens) + 1];
    int count = 0;
    for (int index = 0; index < text.length(); ) {
      // Checked before each cut, so exactly maxTokens tokens still succeeds; only one more returns
      // null. Empty text gives zero tokens.
      if (count == maxTokens) {
        return null;
      }
      index = tokenEnd(text, index);
      bounds[++count] = index;
    }
    return new TokenizeResult(text, Arrays.copyOf(bounds, count + 1));
  }

  private static int tokenEnd(String text, int index) {
    char ch = text.charAt(index);
    if (ch == '\r') {
      // "\r\n" stays one token; a lone '\r' is a line ending too.
      return text.startsWith("\n", index + 1) ? index + 2 : index + 1;
    }
    if (ch == '\n') {
      return index + 1;
    }
    if (Whitespace.isWhitespace(ch)) {
      while (index < text.length() && Whitespace.isWhitespace(text.charAt(index))) {
        index++;
      }
      return index;
    }
    int codePoint = text.codePointAt(index);
    if (!isWordChar(codePoint)) {
      return index + Character.charCount(codePoint);
    }
    while (index < text.length() && isWordChar(codePoint = text.codePointAt(index))) {
      index += Character.charCount(codePoint);
    }
    return index;
  }

  private static boolean isWordChar(int codePoint) {
    return Character.isLetterOrDigit(codePoint) || codePoint == '_';
  }
}
