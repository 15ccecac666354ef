package norterex;

/**
 * The index side of an entry: how the index differs from HEAD.
 */
interface ChangeState {
  ChangeKind getKind();
}
