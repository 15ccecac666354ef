package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * An open repository with the context it is used in.
 */
public final class RepoSettings {
  private final RepoSession repository;
  private final RepoContext context;

  public RepoSettings(@NotNull RepoSession repository, @NotNull RepoContext context) {
    this.repository = repository;
    this.context = context;
  }

  /**
   * Whether the repository is a git-svn one: its config has an svn-remote section.
   */
  public static boolean isSvn(@NotNull ConfigRepository repository, @NotNull RepoContext context) {
    // Only named subsections count, such as [svn-remote "svn"]; an unnamed svn-remote section
    // gives none. The context is not read.
    return !repository.getConfig().getSubsections("svn-remote").isEmpty();
  }

  @NotNull
  public RepoSession getRepository() {
    return repository;
  }

  @NotNull
  public RepoContext getContext() {
    return context;
  }
}
