package norterex;

/**
 * What an action was started on (see ActionContext).
 */
public interface Selection {
}
