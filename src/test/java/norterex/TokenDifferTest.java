/*
 * Tests `TokenDiffer`, which compares lists of lines token by token. It returns a `DiffResult`
 * whose ranges per line read "line:start-end" in characters, or null. The constructor arguments
 * choose the whitespace mode, shifting, trimming and whether line endings count, plus numeric
 * limits. The tests vary one argument at a time against the `differ` helper's defaults. `main` is
 * run in a separate JVM so that system properties can set token and step limits.
 */
package norterex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;

class TokenDifferTest {
  private static TokenDiffer differ(WhitespaceIgnoreType type, boolean shift, boolean trim) {
    // Fixed defaults: line endings not relevant, then 0.9, 3, 3, 4 and 0.
    return new TokenDiffer(new Tokenizer(), type, shift, trim, false, 0.9, 3, 3, 4, 0);
  }

  private static DiffResult compare(TokenDiffer differ, String left, String right) throws DiffCancelledException {
    return differ.compare(List.of(left), List.of(right), true, new ProgressMonitor());
  }

  /** Left and right ranges of line 0. */
  private static String line0(DiffResult result) {
    return result.getLeftRanges(0) + " " + result.getRightRanges(0);
  }

  @Test
  void changedTokensArePairedPerLine() throws Exception {
    TokenDiffer differ = differ(WhitespaceIgnoreType.NONE, false, false);
    DiffResult result = compare(differ, "foo bar baz", "foo qux baz");
    // Only the middle token differs, so both sides mark "bar" and "qux" at 4-7.
    assertEquals("[0:4-7] [0:4-7]", line0(result));
    // An insertion gives an empty left range at 4 against "bar " at 4-8 on the right.
    assertEquals("[0:4-4] [0:4-8]", line0(compare(differ, "foo baz", "foo bar baz")));

    result = differ.compare(List.of("foo bar\n", "baz qux\n"), List.of("foo zzz qux\n"), true, new ProgressMonitor());
    assertEquals("[0:4-8] [1:0-3] [0:4-7]", result.getLeftRanges(0) + " " + result.getLeftRanges(1) + " " + result.getRightRanges(0));
    // Both left ranges share one link object, so they belong to the same change.
    assertSame(((RangeEntry) result.getLeftRanges(0).get(0)).link(), ((RangeEntry) result.getLeftRanges(1).get(0)).link());
  }

  @Test
  void trimLeavesOutIdenticalCharactersButNotHalfPairsOrLineEndings() throws Exception {
    TokenDiffer differ = differ(WhitespaceIgnoreType.NONE, false, true);
    // With trimming, the shared prefix "ab" is left out, and only the last character, 2-3, is
    // marked.
    assertEquals("[0:2-3] [0:2-3]", line0(compare(differ, "abc", "abd")));
    // The emoji differ only in their low surrogate, yet the range is 2-4. The pair is kept whole
    // and not split in half.
    assertEquals("[0:2-4] [0:2-4]", line0(compare(differ, "a \uD83D\uDE00 b", "a \uD83D\uDE01 b")));
    // "\r\n" against "\n" marks 1-3 against 1-2, so the shared "\n" is not trimmed off.
    assertEquals("[0:1-3] [0:1-2]", line0(compare(differ, "a\r\n", "a\n")));
    assertEquals("[0:0-3] [0:0-3]", line0(compare(differ(WhitespaceIgnoreType.NONE, false, false), "abc", "abd")));
  }

  @Test
  void whitespaceIgnoreTypes() throws Exception {
    // With `NONE`, the leading and trailing spaces are changes: 0-2 and 5-7 on the left, matched
    // by empty ranges at 0 and 3.
    assertEquals("[0:0-2, 0:5-7] [0:0-0, 0:3-3]", line0(compare(differ(WhitespaceIgnoreType.NONE, false, false), "  a b  ", "a b")));
    // `SMART` ignores the surrounding spaces, so nothing is marked.
    assertEquals("[] []", line0(compare(differ(WhitespaceIgnoreType.SMART, false, false), "  a b  ", "a b")));
    assertEquals("[0:4-4] [0:4-8]", line0(compare(differ(WhitespaceIgnoreType.SMART, false, false), "foo baz", "foo bar baz")));
    // `ALL` leaves the space out of the insertion: 4-7 instead of the 4-8 that `SMART` marks.
    assertEquals("[0:4-4] [0:4-7]", line0(compare(differ(WhitespaceIgnoreType.ALL, false, false), "foo baz", "foo bar baz")));
  }

  @Test
  void shiftMovesAnInsertionBetweenWhitespace() throws Exception {
    // Without shifting, the insertion is ", b" at 6-9.
    assertEquals("[0:6-6] [0:6-9]", line0(compare(differ(WhitespaceIgnoreType.NONE, false, false), "x(a, b)", "x(a, b, b)")));
    // With shifting, the same insertion is reported as "b, " at 5-8, starting right after the
    // space.
    assertEquals("[0:5-5] [0:5-8]", line0(compare(differ(WhitespaceIgnoreType.NONE, true, false), "x(a, b)", "x(a, b, b)")));
  }

  @Test
  void eolsRelevantMarksChangedLineEndings() throws Exception {
    for (boolean relevant : new boolean[] {true, false}) {
      TokenDiffer differ = new TokenDiffer(new Tokenizer(), WhitespaceIgnoreType.NONE, false, true, relevant, 0.9, 3, 3, 4, 0);
      // Only a differ built with line endings relevant marks the range as having an end of line.
      assertEquals(relevant, ((RangeEntry) compare(differ, "a\r\n", "a\n").getLeftRanges(0).get(0)).hasEol());
    }
  }

  @Test
  void tooDifferentBlocksGiveNoResult() throws Exception {
    List left = List.of("one two three four\n", "five six\n", "seven eight\n");
    List right = List.of("alpha beta gamma delta\n", "x y\n", "z w\n");
    // With 0.7 and 3 as the sixth argument, these completely different blocks give null; raising
    // that argument to 4 gives a result.
    assertNull(new TokenDiffer(new Tokenizer(), WhitespaceIgnoreType.NONE, true, true, false, 0.7, 3, 3, 4, 0).compare(left, right, true, new ProgressMonitor()));
    assertNotNull(new TokenDiffer(new Tokenizer(), WhitespaceIgnoreType.NONE, true, true, false, 0.7, 4, 3, 4, 0).compare(left, right, true, new ProgressMonitor()));
  }

  @Test
  void fewIdenticalTokensBetweenLargeChangesJoinThem() throws Exception {
    String left = "a1 a2 a3 s a4 a5 a6";
    String right = "b1 b2 b3 s b4 b5 b6";
    TokenDiffer joining = new TokenDiffer(new Tokenizer(), WhitespaceIgnoreType.NONE, true, false, false, 0.95, 3, 3, 4, 8);
    // With 8 as the last argument, the single shared token "s" at 9-10 is taken into the change.
    // With the helper's 0, it stays out.
    assertTrue(compare(joining, left, right).getLeftRanges(0).toString().contains("0:9-10"));
    assertFalse(compare(differ(WhitespaceIgnoreType.NONE, true, false), left, right).getLeftRanges(0).toString().contains("0:9-10"));
  }

  @Test
  void cancellationIsReportedThroughTheMonitor() throws Exception {
    ProgressMonitor cancelled = new ProgressMonitor();
    // A cancelled monitor makes `compare` throw `DiffCancelledException` through `checkCancelled`.
    cancelled.cancel();
    TokenDiffer differ = differ(WhitespaceIgnoreType.NONE, true, true);
    assertThrows(DiffCancelledException.class, () -> differ.compare(List.of("a b"), List.of("a c"), true, cancelled));
    // This monitor's `checkCancelled` does not throw, so the cancellation shows as a null result
    // instead.
    ProgressMonitor lenient = new ProgressMonitor() {
      @Override
      public void checkCancelled() {
      }
    };
    lenient.cancel();
    assertNull(differ.compare(List.of("a b"), List.of("a c"), true, lenient));
  }

  /** Run in a JVM of its own with low limits: prints the outcome of three comparisons. */
  public static void main(String[] args) throws Exception {
    TokenDiffer differ = differ(WhitespaceIgnoreType.NONE, true, true);
    // Prints three booleans, each true when its comparison gave a result.
    System.out.print((compare(differ, "a b c", "a x c") != null) + " " + (compare(differ, "a b c d e f", "a x c y e z") != null) + " "
      + (compare(differ, "a b c d e f g h i j k l", "a b c d e f g h i j k m") != null));
  }

  @Test
  void tokenAndStepLimitsGiveNoResult() throws Exception {
    String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
    // Runs `main` in a child JVM on the same class path, with a limit of 20 tokens and 10
    // computation steps.
    Process process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "-Dcompare.innerlineMaxTokens=20",
      "-Dcompare.innerLineMaxComputationSteps=10", TokenDifferTest.class.getName()).redirectErrorStream(true).start();
    String out = new String(process.getInputStream().readAllBytes());
    // The child's output is the failure message, so a crash there shows up in the report.
    assertEquals(0, process.waitFor(), out);
    // Only the smallest comparison stays within the limits. The two larger ones give no result.
    assertEquals("true false false", out);
  }

  @Test
  void lineEndingStyles() {
    // An element's last characters are its line ending; a last line without one, like "c", has
    // none.
    String[] lf = {"a\n", "b\n", "c"};
    String[] crlf = {"a\r\n", "b"};
    String[] cr = {"a\r"};
    String[] mixed = {"a\n", "b\r\n"};
    String[] none = {"a"};
    assertTrue(TokenDiffer.haveCompatibleLineEndings(lf, lf));
    // LF and CRLF are incompatible, and so are CR and CRLF.
    assertFalse(TokenDiffer.haveCompatibleLineEndings(lf, crlf));
    assertFalse(TokenDiffer.haveCompatibleLineEndings(cr, crlf));
    // A side with mixed endings is incompatible even with a side that has no endings at all. A
    // consistent side, like `lf`, is compatible with one.
    assertFalse(TokenDiffer.haveCompatibleLineEndings(mixed, none));
    assertTrue(TokenDiffer.haveCompatibleLineEndings(lf, none));
    assertTrue(TokenDiffer.haveCompatibleLineEndings(none, none));
  }
}
