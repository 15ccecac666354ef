package norterex;

import java.util.ArrayList;
import java.util.List;

/**
 * A shortest edit script of a DiffGraph (Myers' diff in linear space), as the list of changed
 * DiffBlocks in element indices; each step of its search is counted by the listener.
 */
final class DiffAlgorithm {
  private final DiffGraphWalker walker;
  private final boolean canonical;
  private final DiffProgressListener listener;
  private final List blocks = new ArrayList();

  private DiffAlgorithm(DiffGraphWalker walker, boolean canonical, DiffProgressListener listener) {
    this.walker = walker;
    this.canonical = canonical;
    this.listener = listener;
  }

  static List diff(DiffGraph graph, DiffGraphWalker walker, DiffSettings settings, DiffProgressListener listener) throws DiffCancelledException {
    DiffAlgorithm algorithm = new DiffAlgorithm(walker, settings.isIgnoreWhitespace(), listener);
    // Compares the whole of both sides. Blocks are added in order from start to end.
    algorithm.compare(0, graph.leftSize(), 0, graph.rightSize());
    return algorithm.blocks;
  }

  private void compare(int x0, int x1, int y0, int y1) throws DiffCancelledException {
    // The common prefix and suffix are cut off before the search, so they never form part of a
    // block.
    int skip = walker.forward(x0, y0, x1, y1, canonical) - x0;
    x0 += skip;
    y0 += skip;
    skip = x1 - walker.backward(x1, y1, x0, y0, canonical);
    x1 -= skip;
    y1 -= skip;
    // When one side is empty, the rest is a single insertion or deletion. When both are empty
    // there is no change. Ends are inclusive, so an empty side gets end = start - 1.
    if (x0 == x1 || y0 == y1) {
      if (x0 < x1 || y0 < y1) {
        blocks.add(new DiffBlock("different", x0, x1 - 1, y0, y1 - 1));
      }
      return;
    }
    // Splits at the middle snake and recurses on each half. The snake's own diagonal run is common
    // to both sides.
    int[] snake = middleSnake(x0, x1, y0, y1);
    compare(x0, snake[0], y0, snake[1]);
    compare(snake[2], x1, snake[3], y1);
  }

  /**
   * The middle snake of a shortest path from (x0, y0) to (x1, y1): its start x, y and end x, y.
   */
  private int[] middleSnake(int x0, int x1, int y0, int y1) throws DiffCancelledException {
    int n = x1 - x0;
    int delta = n - (y1 - y0);
    boolean odd = (delta & 1) != 0;
    // This is half the largest edit distance, rounded up: sides of 5 and 3 elements give max 4.
    int max = (n + y1 - y0 + 1) / 2;
    // The offset shifts diagonals -max-1 to max+1 onto non-negative array indices.
    int offset = max + 1;
    // forward[offset + k]: the furthest x on diagonal x - y = k from the start; backward the same
    // from the end, where diagonal k meets the forward diagonal delta - k.
    int[] forward = new int[2 * max + 3];
    int[] backward = new int[2 * max + 3];
    for (int d = 0; d <= max; d++) {
      for (int k = -d; k <= d; k += 2) {
        listener.step();
        // Moves down from diagonal k+1 or right from diagonal k-1, whichever reaches the further
        // x.
        int x = k == -d || k != d && forward[offset + k - 1] < forward[offset + k + 1] ? forward[offset + k + 1] : forward[offset + k - 1] + 1;
        int startX = x;
        x = walker.forward(x0 + x, y0 + x - k, x1, y1, canonical) - x0;
        forward[offset + k] = x;
        // When delta is odd, the paths can meet only during a forward pass, on a diagonal that the
        // backward pass covered in d - 1 rounds.
        if (odd && Math.abs(delta - k) <= d - 1 && x + backward[offset + delta - k] >= n) {
          return new int[] {x0 + startX, y0 + startX - k, x0 + x, y0 + x - k};
        }
      }
      for (int k = -d; k <= d; k += 2) {
        listener.step();
        int x = k == -d || k != d && backward[offset + k - 1] < backward[offset + k + 1] ? backward[offset + k + 1] : backward[offset + k - 1] + 1;
        int startX = x;
        x = x1 - walker.backward(x1 - x, y1 - x + k, x0, y0, canonical);
        backward[offset + k] = x;
        // When delta is even, the paths meet during a backward pass.
        if (!odd && Math.abs(delta - k) <= d && x + forward[offset + delta - k] >= n) {
          return new int[] {x1 - x, y1 - x + k, x1 - startX, y1 - startX + k};
        }
      }
    }
    throw new IllegalStateException("No middle snake");
  }
}
