package norterex;

/**
 * The options a model graph is made with; a model passes them on to the models built from it.
 */
final class GraphOptions {
  private GraphOptions() {
  }

  static GraphOptions create() {
    return new GraphOptions();
  }
}
