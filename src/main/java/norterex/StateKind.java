package norterex;

/**
 * How the repository stores its refs: as files or in a reftable; EMPTY when unknown.
 */
public enum StateKind implements RefDb {
  /**
   * Declaration order fixes ordinal() and compareTo: EMPTY 0, FILES 1, REFTABLE 2.
   */
  EMPTY, FILES, REFTABLE
}
