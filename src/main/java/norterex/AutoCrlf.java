package norterex;

/**
 * The values of core.autocrlf.
 */
public enum AutoCrlf {
  /**
   * As in git, INPUT converts line endings on commit but not on checkout.
   */
  TRUE, FALSE, INPUT
}
