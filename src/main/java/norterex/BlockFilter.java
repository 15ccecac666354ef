package norterex;

import java.util.ArrayList;
import java.util.List;

/**
 * Prefers the places where an insertion on the right has whitespace, a line ending or the end
 * of the text around it rather than other tokens.
 */
final class BlockFilter implements FilterChain {
  private final DiffSequence seq;

  BlockFilter(DiffSequence seq) {
    this.seq = seq;
  }

  @Override
  public List filter(List candidates, List blocks) {
    // With no candidates, the result is an empty list.
    List best = new ArrayList();
    int bestScore = Integer.MAX_VALUE;
    for (DiffBlock candidate : (List<DiffBlock>) candidates) {
      // The tokens just before the block's start and just after its end each add 0 or 1, so scores
      // run from 0 to 2.
      int score = score(seq.rightTokenOf(candidate.rightStart()) - 1) + score(seq.rightTokenOf(candidate.rightEnd()) + 1);
      if (score < bestScore) {
        // A lower score drops every earlier candidate, and ties are all kept.
        best.clear();
        bestScore = score;
      }
      if (score == bestScore) {
        best.add(candidate);
      }
    }
    return best;
  }

  private int score(int token) {
    TokenSide side = seq.rightTokens();
    // A token past either end of the text counts as whitespace (0).
    if (token < 0 || token >= side.tokenCount()) {
      return 0;
    }
    String text = side.text();
    int start = side.startOf(token);
    int end = side.endOf(token);
    // Whitespace or a line ending scores 0, and any other token scores 1.
    return Whitespace.isWhitespace(text, start, end) || DiffSequence.isEolToken(text, start, end) ? 0 : 1;
  }
}
