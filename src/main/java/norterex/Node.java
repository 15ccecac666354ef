package norterex;

/**
 * A node that a hosting provider adds to a repository's configuration (see RefNode).
 */
public interface Node {
}
