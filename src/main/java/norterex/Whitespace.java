package norterex;

/**
 * Whitespace here is blank characters other than line endings.
 */
final class Whitespace {
  private Whitespace() {
  }

  static boolean isWhitespace(char ch) {
    // Line endings are excluded first; isSpaceChar adds no-break spaces, which
    // Character.isWhitespace does not count.
    return !CharClasses.isLineEnding(ch) && (Character.isWhitespace(ch) || Character.isSpaceChar(ch));
  }

  /**
   * True for the empty text too.
   */
  static boolean isWhitespace(String text) {
    return isWhitespace(text, 0, text.length());
  }

  static boolean isWhitespace(String text, int start, int end) {
    for (int index = start; index < end; index++) {
      if (!isWhitespace(text.charAt(index))) {
        return false;
      }
    }
    return true;
  }
}
