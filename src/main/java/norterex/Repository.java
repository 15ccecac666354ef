package norterex;

/**
 * The application's repository that a working tree model belongs to.
 */
public class Repository {
}
