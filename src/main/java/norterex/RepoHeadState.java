/*
 * Answers head and ref lookups from the session's JGit repository on every call, so the results
 * follow the repository's current state.
 */
package norterex;

import java.io.IOException;

import lombok.SneakyThrows;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Ref;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The HeadState of an open repository, read when asked.
 */
public final class RepoHeadState implements HeadState {
  private final RepoSession session;

  public RepoHeadState(@NotNull RepoSession session) {
    this.session = session;
  }

  @Override
  @Nullable
  @SneakyThrows(IOException.class)
  public RefName getHead() {
    // The full name of the ref HEAD points to, or the commit id when HEAD is detached; null when
    // HEAD does not exist.
    String head = session.repository.getFullBranch();
    return head != null ? RefName.parse(head) : null;
  }

  @Override
  @Nullable
  @SneakyThrows(IOException.class)
  public ObjectId resolve(@NotNull RefName ref) {
    // exactRef matches only the full name, with no short-name search; a missing ref gives null.
    Ref found = session.repository.exactRef(ref.getFullName());
    return found != null ? found.getObjectId() : null;
  }
}
