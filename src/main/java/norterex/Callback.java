package norterex;

/**
 * Placeholder of the working-tree-model area's Callback, holding only what CallbackTask calls.
 */
public interface Callback {
  void execute();
}
