package norterex;

import java.util.ArrayList;
import java.util.List;

/**
 * One change on one side, in one entry per line, paired with the other side's change.
 */
public final class RangeLink {
  private final List entries = new ArrayList();
  private RangeLink partner;

  /**
   * Entries are kept in creation order and point back to this link.
   */
  RangeEntry createEntry(int from, int to, int line, boolean eol) {
    RangeEntry entry = new RangeEntry(this, from, to, line, eol);
    entries.add(entry);
    return entry;
  }

  /**
   * Sets both directions at once, so each link is the other's partner.
   */
  void pairWith(RangeLink other) {
    partner = other;
    other.partner = this;
  }

  public List getEntries() {
    return entries;
  }
}
