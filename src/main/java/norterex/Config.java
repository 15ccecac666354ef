package norterex;

/**
 * Another name for {@link PropertyLookup}.
 */
public final class Config extends PropertyLookup {
  /**
   * The private constructor keeps the class from being made.
   */
  private Config() {
  }
}
