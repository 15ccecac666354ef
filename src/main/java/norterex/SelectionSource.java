package norterex;

/**
 * The view whose selection a context menu is built for.
 */
public interface SelectionSource {
}
