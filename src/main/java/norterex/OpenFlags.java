package norterex;

/**
 * How OpenRepo opens a repository: DEFAULT opens an existing repository as it is.
 */
public enum OpenFlags {
  /**
   * Never creates a repository: a missing git directory fails.
   */
  DEFAULT
}
