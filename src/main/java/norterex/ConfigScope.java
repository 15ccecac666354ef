package norterex;

/**
 * Where a repository setting is read or written: the repository's config, the global config, or
 * the effective value of the repository's config over the global one.
 */
public enum ConfigScope {
  /**
   * With EFFECTIVE, a LOCAL value hides the GLOBAL one.
   */
  LOCAL, GLOBAL, EFFECTIVE
}
