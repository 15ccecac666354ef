package norterex;

/**
 * What a model node or scanned entry is.
 */
enum NodeKind {
  /** A directory or file path with nothing more to tell. */
  PLAIN,
  FILE,
  /**
   * A git submodule in the working tree.
   */
  SUBMODULE
}
