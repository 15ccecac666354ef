package norterex;

/**
 * A callback that a working tree model carries from one scan to the next.
 */
public interface Callback {
}
