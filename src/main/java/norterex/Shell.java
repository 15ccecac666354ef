package norterex;

/**
 * The parent of the dialogs that an action opens (see ActionContext).
 */
public interface Shell {
}
