package norterex;

/**
 * A side of a diff: the old file (left), the new one (right), or both.
 */
public enum DiffSide {
    /**
     * BOTH names the two sides at once, not a third file.
     */
    LEFT, RIGHT, BOTH
}
