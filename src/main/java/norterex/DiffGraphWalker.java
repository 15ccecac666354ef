package norterex;

/**
 * Follows the diagonals of a DiffGraph.
 */
final class DiffGraphWalker {
  private final DiffGraph graph;

  DiffGraphWalker(DiffGraph graph) {
    this.graph = graph;
  }

  /**
   * Walks forward from (x, y) while the elements match, up to (xEnd, yEnd); returns the x reached.
   */
  int forward(int x, int y, int xEnd, int yEnd, boolean canonical) {
    // Stops at the first mismatch or at either end. The y reached is y plus the returned x minus
    // the starting x.
    while (x < xEnd && y < yEnd && graph.matches(x, y, canonical)) {
      x++;
      y++;
    }
    return x;
  }

  /**
   * Walks back from (x, y) while the elements before match, down to (xStart, yStart); returns the
   * x reached.
   */
  int backward(int x, int y, int xStart, int yStart, boolean canonical) {
    // Compares the elements just before (x, y), so x and y act as exclusive ends.
    while (x > xStart && y > yStart && graph.matches(x - 1, y - 1, canonical)) {
      x--;
      y--;
    }
    return x;
  }
}
