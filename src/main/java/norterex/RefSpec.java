package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A fetch or push refspec of a remote (remote.NAME.fetch, remote.NAME.push), as JGit reads it.
 */
public final class RefSpec extends org.eclipse.jgit.transport.RefSpec {
  private RefSpec(@NotNull String spec) {
    // JGit's constructor throws IllegalArgumentException for a spec it can't parse.
    super(spec);
  }

  @NotNull
  public static RefSpec parse(@NotNull String spec) {
    return new RefSpec(spec);
  }

  /**
   * The destination for a source ref (for a fetch spec, the remote-tracking branch of a branch on
   * the server); a spec without destination gives the ref itself; null when the source side does
   * not match.
   */
  @Nullable
  public RefName mapToRemote(@NotNull RefName ref) {
    if (!matchSource(ref.getFullName())) {
      return null;
    }
    String destination = expandFromSource(ref.getFullName()).getDestination();
    return RefName.parse(destination != null ? destination : ref.getFullName());
  }

  /**
   * The source for a destination ref (for a fetch spec, the server's branch of a remote-tracking
   * branch), or null.
   */
  @Nullable
  public RefName mapToLocal(@NotNull RefName ref) {
    // A spec without destination never maps back, unlike mapToRemote, which then gives the ref
    // itself.
    if (getDestination() == null || !matchDestination(ref.getFullName())) {
      return null;
    }
    return RefName.parse(expandFromDestination(ref.getFullName()).getSource());
  }
}
