package norterex;

/**
 * The application's repository that a working tree model belongs to; the model only carries it.
 */
public class Repository {
}
