package norterex;

import java.io.IOException;
import java.nio.file.Path;
import java.security.MessageDigest;

import lombok.SneakyThrows;

import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.RefUpdate;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.storage.file.FileBasedConfig;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.jgit.util.FS;
import org.jetbrains.annotations.NotNull;

/**
 * An open repository (JGit) with its config read over the global config of the options.
 */
public class RepoSession implements AutoCloseable, ConfigRepository {
  final Repository repository;
  private final RepoConfig config;
  private final ConfigOptions options;

  /**
   * ConfigException from loading the global config passes out of the constructor without being
   * declared.
   */
  @SneakyThrows(ConfigException.class)
  RepoSession(@NotNull Repository repository, @NotNull ConfigOptions options) {
    this.repository = repository;
    this.options = options;
    // The repository's config is read over the global config, so a key missing in the repository's
    // file falls back to the global value.
    ConfigFile globalFile = ConfigFiles.loadGlobal(options);
    // The global file is reloaded first, so the fallback values are current when the repository's
    // config is read.
    globalFile.reload();
    // The common directory holds the config, so linked working trees share the main repository's
    // config file.
    this.config = new RepoConfig(new FileBasedConfig(globalFile.config, repository.getCommonDirectory().toPath().resolve(Constants.CONFIG).toFile(), FS.DETECTED));
    // This reload reads the repository's own file.
    this.config.reload();
  }

  /**
   * Opens the repository of a working tree root or git directory.
   */
  @NotNull
  @SneakyThrows(IOException.class)
  public static RepoSession open(@NotNull Path repo, @NotNull ConfigOptions options) {
    return new RepoSession(new FileRepositoryBuilder().setGitDir(PathUtils.getGitDir(repo).toFile()).build(), options);
  }

  public boolean isBare() {
    return repository.isBare();
  }

  @Override
  @NotNull
  public Path getGitDir() {
    return repository.getDirectory().toPath();
  }

  @Override
  @NotNull
  public RepoConfig getConfig() {
    // read again where git changed the file meanwhile, so a save does not drop git's changes
    if (((FileBasedConfig)config.config).isOutdated()) {
      config.load();
    }
    return config;
  }

  @Override
  @NotNull
  public ConfigOptions getConfigContext() {
    return options;
  }

  @Override
  public void close() {
    repository.close();
  }

  @NotNull
  public static MessageDigest newDigest() {
    return Constants.newMessageDigest();
  }

  /**
   * Deletes the ref, or the symbolic ref itself rather than what it points to.
   */
  public void delete(@NotNull StoreKey ref) throws RepoException {
    try {
      // With detach true, the update acts on a symbolic ref itself, not on the ref it points to.
      RefUpdate update = repository.updateRef(ref.getName(), true);
      // Forced, so the delete is not refused by the check that an update only moves forward.
      update.setForceUpdate(true);
      // A forced delete reports FORCED, which check accepts.
      check(update.delete(), ref);
    }
    catch (IOException e) {
      // Only the message is kept; the IOException's cause is not passed on.
      throw new RepoException(e.getMessage());
    }
  }

  /**
   * Makes ref a symbolic ref to target, as its upstream within the remote.
   */
  public void update(@NotNull StoreKey ref, @NotNull StoreKey remote, @NotNull StoreKey target) throws RepoException {
    try {
      RefUpdate update = repository.updateRef(ref.getName(), true);
      // With false, the result is not appended to the reflog message.
      update.setRefLogMessage("upstream of " + remote + ": " + target, false);
      // link() writes ref as a symbolic ref to target's name.
      check(update.link(target.getName()), ref);
    }
    catch (IOException e) {
      throw new RepoException(e.getMessage());
    }
  }

  private static void check(RefUpdate.Result result, StoreKey ref) throws RepoException {
    // NEW is a first creation, FORCED an overwrite or forced delete, and NO_CHANGE a link already
    // in place; any other result, such as a lock failure, throws with the result's name.
    if (result != RefUpdate.Result.NEW && result != RefUpdate.Result.FORCED && result != RefUpdate.Result.NO_CHANGE) {
      throw new RepoException("Could not update '" + ref + "': " + result);
    }
  }
}
