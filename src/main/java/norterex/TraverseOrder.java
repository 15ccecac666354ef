package norterex;

/**
 * The order in which a graph traversal visits paths.
 */
enum TraverseOrder {
  /** A directory before what it holds. */
  preOrder
}
