package norterex;

/**
 * The options a model graph is made with.
 */
final class GraphOptions {
  /**
   * Instances come only from create.
   */
  private GraphOptions() {
  }

  static GraphOptions create() {
    return new GraphOptions();
  }
}
