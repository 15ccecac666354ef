package norterex;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;

import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.jetbrains.annotations.NotNull;

/**
 * A repository opened to read its remote-tracking refs (see RefStore).
 */
public final class OpenRepo extends RepoSession {
  private OpenRepo(@NotNull org.eclipse.jgit.lib.Repository repository, @NotNull ConfigOptions options) {
    super(repository, options);
  }

  @NotNull
  public static OpenRepo open(@NotNull File gitDir, @NotNull OpenFlags flags, @NotNull ContextAdapter context) throws IOException {
    // With setMustExist, build fails with an IOException for a directory that holds no repository,
    // instead of creating one.
    return new OpenRepo(new FileRepositoryBuilder().setGitDir(gitDir).setMustExist(true).build(), context.getSettings());
  }

  /**
   * The store of all remote-tracking refs; its getAll gives the remotes.
   */
  @NotNull
  public RefStore getRefs() throws IOException, URISyntaxException {
    return RefStore.of(this, null, StoreMode.ALL);
  }

  @NotNull
  public RemoteName getRemoteFor(@NotNull StoreKey key) {
    // The remote takes the key's name as it is.
    return new RemoteName(key.getName());
  }

  /**
   * Whether HEAD points to a commit (false in a repository without commits).
   */
  public boolean hasHead() throws IOException {
    Ref head = repository.exactRef(Constants.HEAD);
    // In a repository without commits, HEAD points to an unborn branch, and its ref has no object
    // id.
    return head != null && head.getObjectId() != null;
  }

  @NotNull
  public StateKind getRefTable() {
    // Reads extensions.refStorage: reftable, compared without case, gives REFTABLE, and any other
    // value, or none at all, gives FILES.
    return "reftable".equalsIgnoreCase(getConfig().getString("extensions", null, "refStorage")) ? StateKind.REFTABLE : StateKind.FILES;
  }
}
