package norterex;

/**
 * Helps a DiffBase: refresh makes its comparison run again.
 */
abstract class DiffHelper {
    /**
     * DiffBase.refresh calls this instead of refreshDiff when a helper exists.
     */
    protected abstract void refresh();
}
