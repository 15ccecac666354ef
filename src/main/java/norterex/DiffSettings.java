package norterex;

/**
 * How a diff compares elements: with ignoreWhitespace, elements that differ in whitespace alone
 * are equal.
 */
public final class DiffSettings {
  /**
   * This is set only in the constructor and never changes afterwards.
   */
  private final boolean ignoreWhitespace;

  public DiffSettings(boolean ignoreWhitespace) {
    this.ignoreWhitespace = ignoreWhitespace;
  }

  public boolean isIgnoreWhitespace() {
    return ignoreWhitespace;
  }
}
