/*
 * Holds one working tree directory as an absolute, normalized path, together with the git
 * directory that PathUtils finds for it. getRepository opens a JGit Repository lazily, and open
 * and isEmpty go through it. close releases the repository and clears the field, so a later call
 * opens a fresh one.
 */
package norterex;

import java.io.IOException;
import java.nio.file.Path;

import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;

/**
 * Access to the git repository of one working tree directory; it opens on open() or first use.
 */
class ScanSession {
  private final Path path;
  private final Path gitDir;
  private Repository repository;

  ScanSession(Path path) {
    this.path = path.toAbsolutePath().normalize();
    this.gitDir = PathUtils.getGitDir(this.path);
  }

  void open() throws ScanException {
    getRepository();
  }

  void close() {
    if (repository != null) {
      repository.close();
      repository = null;
    }
  }

  Path getPath() {
    return path;
  }

  Path getDirectory() {
    return gitDir;
  }

  /**
   * Whether there is no working tree (a bare repository).
   */
  boolean isEmpty() throws ScanException {
    return getRepository().isBare();
  }

  Repository getRepository() throws ScanException {
    if (repository == null) {
      try {
        // setMustExist makes build fail with an exception when no repository is there, instead of
        // creating an empty one.
        FileRepositoryBuilder builder = new FileRepositoryBuilder().setGitDir(gitDir.toFile()).setMustExist(true);
        // When the git directory is the path itself, no work tree is set; otherwise path becomes
        // the work tree.
        repository = (gitDir.equals(path) ? builder : builder.setWorkTree(path.toFile())).build();
      }
      catch (IOException | IllegalArgumentException e) {
        // Only the cause's message is kept in the ScanException.
        throw new ScanException("Can't open the repository at " + path + ": " + e.getMessage());
      }
    }
    return repository;
  }
}
