package norterex;

/**
 * What a visitor tells a walk or traversal to do next.
 */
enum VisitResult {
  /**
   * Spelled so because continue is a Java keyword.
   */
  continu, stop
}
