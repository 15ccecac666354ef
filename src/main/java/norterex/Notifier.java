package norterex;

/**
 * Where an action reports to the user (see ActionContext).
 */
public interface Notifier {
}
