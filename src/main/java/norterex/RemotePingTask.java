package norterex;

import java.io.IOException;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.errors.UnsupportedCredentialItem;
import org.eclipse.jgit.internal.storage.dfs.DfsRepositoryDescription;
import org.eclipse.jgit.internal.storage.dfs.InMemoryRepository;
import org.eclipse.jgit.transport.CredentialItem;
import org.eclipse.jgit.transport.CredentialsProvider;
import org.eclipse.jgit.transport.URIish;
import org.eclipse.jgit.util.FS;
import org.jetbrains.annotations.NotNull;

/**
 * The program's connection check: asks the server for the repository's refs as git ls-remote does
 * (over HTTP(S): GET URL/info/refs?service=git-upload-pack). A request for credentials means the
 * repository is there.
 */
public final class RemotePingTask extends PingRepositoryTask {
  private static final int TIMEOUT_SECONDS = 30;

  public RemotePingTask(@NotNull HttpUrl repository) {
    super(repository);
  }

  @Override
  protected void executePing(HttpUrl repository, ProgressMonitor monitor, CancelToken cancel) throws ScanException {
    // An array, so the anonymous provider can set it.
    boolean[] asked = {false};
    CredentialsProvider noCredentials = new CredentialsProvider() {
      @Override
      public boolean isInteractive() {
        return false;
      }

      @Override
      public boolean supports(CredentialItem... items) {
        // Claiming every item makes JGit call get, where the request is recorded.
        return true;
      }

      @Override
      public boolean get(URIish uri, CredentialItem... items) throws UnsupportedCredentialItem {
        // Recorded, then refused: false makes JGit give up instead of sending credentials.
        asked[0] = true;
        return false;
      }
    };
    try {
      // JGit's dumb-HTTP transport needs a local repository; an empty one in memory does, with the
      // file system that a URL read as a local path is looked up in.
      Git.wrap(new InMemoryRepository.Builder().setRepositoryDescription(new DfsRepositoryDescription()).setFS(FS.DETECTED).build()).lsRemote().setRemote(repository.toPrivateString()).setCredentialsProvider(noCredentials)
        .setTimeout(TIMEOUT_SECONDS).call();
    }
    catch (GitAPIException | IOException | RuntimeException e) {
      if (asked[0]) {
        // A credentials request means the server knows the repository, so the failure is reported
        // as authentication.
        throw new AuthenticationException(e.getMessage());
      }
      // The cause's cause, when both exist, gives the detail message; otherwise there is none.
      Throwable cause = e.getCause() != null && e.getCause().getCause() != null ? e.getCause().getCause() : null;
      throw new ScanException(String.valueOf(e.getMessage()), cause != null ? cause.getMessage() : null);
    }
  }
}
