package norterex;

import java.util.List;

/**
 * A text cut into tokens: token i runs from startOf(i) to endOf(i), end exclusive.
 */
public final class TokenizeResult {
  public interface TokenVisitor {
    /**
     * Returns false to stop the walk.
     */
    boolean visit(String text, int tokenIndex, int start, int end);
  }

  private final String text;
  /**
   * count + 1 offsets: bounds[0] is 0 and bounds[i + 1] ends token i, so each end is the next
   * token's start.
   */
  private final int[] bounds;

  TokenizeResult(String text, int[] bounds) {
    this.text = text;
    this.bounds = bounds;
  }

  /**
   * The tokens of several texts one after the other, as one text.
   */
  static TokenizeResult concat(List results) {
    StringBuilder text = new StringBuilder();
    int count = 0;
    // The list must hold only TokenizeResult; anything else fails here with ClassCastException.
    for (TokenizeResult result : (List<TokenizeResult>) results) {
      count += result.length();
    }
    int[] bounds = new int[count + 1];
    int token = 0;
    for (TokenizeResult result : (List<TokenizeResult>) results) {
      for (int index = 0; index < result.length(); index++) {
        // Ends shift by the length of the texts before. Example: ends 2,4 for a 4-char text, then
        // 1,3 for the next, give bounds 0,2,4,5,7.
        bounds[++token] = text.length() + result.bounds[index + 1];
      }
      text.append(result.text);
    }
    return new TokenizeResult(text.toString(), bounds);
  }

  /**
   * The number of tokens.
   */
  public int length() {
    return bounds.length - 1;
  }

  public String text() {
    return text;
  }

  /**
   * The text's length for the index just past the last token.
   */
  public int startOf(int token) {
    return bounds[token];
  }

  public int endOf(int token) {
    return bounds[token + 1];
  }

  public void forEachToken(TokenVisitor visitor) {
    forEachTokenIn(0, length(), visitor);
  }

  /**
   * Visits the tokens from up to to, to exclusive.
   */
  public void forEachTokenIn(int from, int to, TokenVisitor visitor) {
    for (int token = from; token < to && visitor.visit(text, token, bounds[token], bounds[token + 1]); token++) {
    }
  }
}
