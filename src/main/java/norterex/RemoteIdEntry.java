package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * A remote of the repository config whose id may be set (see RepoConfig.getRemoteIds).
 */
public final class RemoteIdEntry extends RemoteName {
  /**
   * Equal only to other RemoteIdEntry objects of the same name.
   */
  public RemoteIdEntry(@NotNull String name) {
    super(name);
  }
}
