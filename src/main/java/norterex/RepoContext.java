package norterex;

/**
 * The program's context in which a repository is used (see Context).
 */
public interface RepoContext {
}
