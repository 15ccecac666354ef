package norterex;

import java.util.Arrays;

/**
 * Finds line and column of an offset in a text; lines end after \n, \r\n or \r. locate sets the
 * fields.
 */
final class LineLocator {
  private final String text;
  private final int[] lineStarts;
  int line;
  int column;
  /** The offset starts a line other than the first. */
  boolean afterLineBreak;
  /** The offset is the text's length. */
  boolean atEnd;
  /** With afterLineBreak, the column at which the previous line's ending starts. */
  int previousLineEnd;

  LineLocator(String text) {
    this.text = text;
    // At most one start per character, plus the first line's start at 0.
    int[] starts = new int[text.length() + 1];
    int count = 1;
    for (int index = 0; index < text.length(); index++) {
      char ch = text.charAt(index);
      // A \r followed by \n starts nothing, so \r\n is one break. For example, "a\r\nb" gives
      // starts [0, 3].
      if (ch == '\n' || ch == '\r' && !text.startsWith("\n", index + 1)) {
        starts[count++] = index + 1;
      }
    }
    lineStarts = Arrays.copyOf(starts, count);
  }

  void locate(int offset) {
    int index = Arrays.binarySearch(lineStarts, offset);
    line = index >= 0 ? index : -index - 2;
    column = offset - lineStarts[line];
    afterLineBreak = line > 0 && column == 0;
    atEnd = offset == text.length();
    if (afterLineBreak) {
      // A \r\n ending starts two characters back. For example, "a\r\nb" at offset 3 gives
      // breakStart 1 and previousLineEnd 1.
      int breakStart = offset - (text.startsWith("\r\n", offset - 2) ? 2 : 1);
      previousLineEnd = breakStart - lineStarts[line - 1];
    }
  }
}
