package norterex;

import java.util.List;

/**
 * The tokens of one side of a changed block, its lines joined into one text.
 */
final class TokenSide {
  private final TokenizeResult tokens;

  /**
   * Lines are joined in list order; token indexes count across all lines, offsets into the joined
   * text.
   */
  TokenSide(List lineTokens) {
    tokens = TokenizeResult.concat(lineTokens);
  }

  TokenizeResult tokens() {
    return tokens;
  }

  String text() {
    return tokens.text();
  }

  int tokenCount() {
    return tokens.length();
  }

  int startOf(int token) {
    return tokens.startOf(token);
  }

  int endOf(int token) {
    return tokens.endOf(token);
  }
}
