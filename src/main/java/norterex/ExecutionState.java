package norterex;

/**
 * Whether a comparison may run now, must wait, or cannot run.
 */
public enum ExecutionState {
    /**
     * PENDING waits before running. FAILED will not run at all.
     */
    READY, PENDING, FAILED
}
