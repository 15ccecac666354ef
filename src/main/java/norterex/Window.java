package norterex;

/**
 * The window that an action runs in (see ActionContext).
 */
public interface Window {
}
