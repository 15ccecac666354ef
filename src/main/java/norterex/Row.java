package norterex;

/**
 * A row of a comment view.
 */
public interface Row {
}
