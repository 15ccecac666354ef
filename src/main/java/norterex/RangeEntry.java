package norterex;

/**
 * The part of a change on one line: columns from to to, to exclusive; from == to for a place
 * where the other side has something that this one lacks.
 */
public final class RangeEntry {
  private final RangeLink link;
  /**
   * To exclusive, so to - from is the length: 3 to 7 covers four columns.
   */
  private final int from;
  private final int to;
  private final int line;
  private final boolean eol;

  /**
   * Made through RangeLink.createEntry, which also records it in its link.
   */
  RangeEntry(RangeLink link, int from, int to, int line, boolean eol) {
    this.link = link;
    this.from = from;
    this.to = to;
    this.line = line;
    this.eol = eol;
  }

  public RangeLink link() {
    return link;
  }

  public int from() {
    return from;
  }

  public int to() {
    return to;
  }

  /**
   * The line, which is the index of the list that holds this entry.
   */
  public int listIndex() {
    return line;
  }

  /**
   * Whether the change holds a line ending (only when line endings are relevant).
   */
  public boolean hasEol() {
    return eol;
  }

  @Override
  public String toString() {
    // As line:from-to, e.g. 4:3-7.
    return line + ":" + from + "-" + to;
  }
}
