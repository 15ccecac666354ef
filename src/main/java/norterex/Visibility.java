package norterex;

/**
 * How a command shows its progress.
 */
public enum Visibility {
    /**
     * The only value, so every command shows progress the same way.
     */
    DEFAULT
}
