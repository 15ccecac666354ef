package norterex;

/**
 * Display options of a page; the page host reads none yet, and callers pass null.
 */
public final class PageOptions {
  /**
   * No instance can be made, so null is the only value.
   */
  private PageOptions() {
  }
}
