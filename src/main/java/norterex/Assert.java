package norterex;

/**
 * Another name for {@link Check}.
 */
public final class Assert extends Check {
  /**
   * The private constructor keeps Assert from being instantiated.
   */
  private Assert() {
  }
}
