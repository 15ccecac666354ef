package norterex;

/**
 * Hears of an action's end (see ActionContext).
 */
public interface Listener {
}
