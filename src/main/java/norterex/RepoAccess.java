package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * A repository with the program's context, and what writes its refs and tracking configuration.
 */
public final class RepoAccess {
  private final Repo repo;
  private final Context context;

  public RepoAccess(@NotNull Repo repo, @NotNull Context context) {
    this.repo = repo;
    this.context = context;
  }

  @NotNull
  public Repo getRepo() {
    return repo;
  }

  @NotNull
  public Context getContext() {
    return context;
  }

  @NotNull
  public RepoSession getRefWriter() {
    return repo.getSession();
  }

  @NotNull
  public RepoConfig getConfigWriter() {
    // Config and tracking writers are the same repository config, so changes through either show
    // in both.
    return repo.getConfig();
  }

  @NotNull
  public RepoConfig getTrackingWriter() {
    return repo.getConfig();
  }
}
