package norterex;

/**
 * The index side of an entry: how the index differs from HEAD. An entry whose index equals HEAD
 * has no change state.
 */
interface ChangeState {
  ChangeKind getKind();
}
